package com.calletia.relay

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

// Two-way voice for an answered call: one WebSocket to the agent carries both directions.
//   agent -> phone: {"event":"media","media":{"payload":<base64 mu-law 8k mono>}} played to the
//   caller, {"event":"mark"} to be acked once the audio queued before it has played,
//   {"event":"clear"} barge-ins that flush queued audio, and {"event":"hangup"} when the agent
//   ends the call.
//   phone -> agent: {"event":"start"/"stop"} lifecycle, {"event":"media"} base64 caller audio, and
//   {"event":"mark"} playback acks.
// Capture and playback each run on their own thread.
class CallVoice(
    private val ctx: Context,
    private val streamUrl: String,
    private val call: String,
    private val log: (String) -> Unit,
    private val onHangup: () -> Unit,
) {
    /**
     * A read timeout of 0 disables it, so quiet stretches don't drop the stream.
     */
    private val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    /**
     * Audio chunks and Marks share one queue in arrival order, so a mark is acked only after the
     * audio queued before it.
     */
    private val playback = LinkedBlockingQueue<Any>()
    @Volatile private var ws: WebSocket? = null
    @Volatile private var stopped = false
    /**
     * A clear from the agent bumps this. The player compares it with the value a chunk arrived
     * under, so it can stop mid-chunk.
     */
    @Volatile private var generation = 0
    private var capture: Thread? = null
    private var player: Thread? = null

    fun start() {
        val request = Request.Builder().url(streamUrl).build()
        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val start = JSONObject().put("event", "start")
                    .put("start", JSONObject().put("streamSid", call).put("callSid", call))
                webSocket.send(start.toString())
                log("call: agent connected")
                // Both threads start only after the start event, so no caller audio reaches the
                // agent before it.
                capture = Thread({ captureLoop() }, "call-capture").also { it.start() }
                player = Thread({ playLoop() }, "call-play").also { it.start() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) = fromBridge(text)

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // When stop() caused the close, stopped is already set and onHangup is not called
                // again.
                if (!stopped) { log("call: agent closed the stream"); onHangup() }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (!stopped) { log("call: stream failed: ${t.message}"); onHangup() }
            }
        })
    }

    fun stop() {
        if (stopped) return
        stopped = true
        try { ws?.send(JSONObject().put("event", "stop").toString()) } catch (_: Throwable) {}
        ws?.close(1000, null)
        capture?.interrupt()
        player?.interrupt()
        // Ends OkHttp's dispatcher threads; this client can't open another socket afterwards.
        client.dispatcher.executorService.shutdown()
    }

    private fun fromBridge(text: String) {
        val msg = try { JSONObject(text) } catch (_: Throwable) { return }
        when (msg.optString("event")) {
            "media" -> {
                val payload = msg.optJSONObject("media")?.optString("payload").orEmpty()
                if (payload.isNotEmpty()) {
                    val mulaw = Base64.decode(payload, Base64.DEFAULT)
                    // 160 mu-law bytes decode to 160 samples at 8 kHz, doubled to 320 to match the
                    // 16 kHz track.
                    playback.offer(Chunk(upsample(Ulaw.decode(mulaw)), generation))
                }
            }
            "mark" -> playback.offer(Mark(msg.optJSONObject("mark")?.optString("name").orEmpty()))
            "clear" -> {
                generation++  // barge-in: flush queued audio and ack the flushed marks
                val drained = ArrayList<Any>()
                // Flushed marks are acked at once, since their audio will never play.
                playback.drainTo(drained)
                for (item in drained) {
                    if (item is Mark) {
                        ws?.send(JSONObject().put("event", "mark")
                            .put("mark", JSONObject().put("name", item.name)).toString())
                    }
                }
            }
            "hangup" -> { log("call: the agent hung up"); onHangup() }
        }
    }

    private class Mark(val name: String)
    private class Chunk(val samples: ShortArray, val generation: Int)

    // The telephony voice path, if the device exposes one.
    private fun telephony(outputs: Boolean): AudioDeviceInfo? {
        val audio = ctx.getSystemService(AudioManager::class.java)
        return audio.getDevices(if (outputs) AudioManager.GET_DEVICES_OUTPUTS else AudioManager.GET_DEVICES_INPUTS)
            .firstOrNull { it.type == AudioDeviceInfo.TYPE_TELEPHONY }
    }

    // Caller audio: 16 kHz mono 16-bit, downsampled to 8 kHz mu-law, 20 ms frames to the agent.
    private fun captureLoop() {
        val mic = try {
            AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_DOWNLINK)
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build())
                .setBufferSizeInBytes(maxOf(
                    AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT), RATE))
                .build()
        } catch (e: Exception) {
            log("call: can't hear the caller: ${e.message}"); onHangup(); return
        }
        val frame = RATE / 50  // 20 ms at 16 kHz
        val pcm = ShortArray(frame)
        try {
            mic.startRecording()
            while (!stopped) {
                var have = 0
                // read can return fewer samples than asked, so this keeps reading until a full
                // frame. Zero or an error ends the frame early.
                while (have < frame && !stopped) {
                    val n = mic.read(pcm, have, frame - have)
                    if (n <= 0) break
                    have += n
                }
                // A short frame while running means the recorder failed; after stop() it just
                // exits.
                if (have < frame) {
                    if (!stopped) { log("call: lost the caller's audio"); onHangup() }
                    return
                }
                // Averages each pair of 16 kHz samples into one 8 kHz sample, so 320 samples
                // become 160 and then 160 mu-law bytes. The sum is an Int, so 30000 and 30000 give
                // 60000 / 2 = 30000 without wrapping.
                val down = ShortArray(frame / 2) { i -> ((pcm[2 * i] + pcm[2 * i + 1]) / 2).toShort() }
                val payload = Base64.encodeToString(Ulaw.encode(down), Base64.NO_WRAP)
                ws?.send("{\"event\":\"media\",\"media\":{\"track\":\"inbound\",\"payload\":\"$payload\"}}")
            }
        } finally {
            // stop() can throw if recording never started; release still runs.
            try { mic.stop() } catch (_: Throwable) {}
            mic.release()
        }
    }

    // Agent audio: 16 kHz mono to the telephony output; a clear cuts the current chunk short.
    private fun playLoop() {
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(6400)  // 200 ms at 16 kHz 16-bit
            .build()
        val output = telephony(outputs = true)
        // If the route is refused, playback still goes to the default output.
        if (output == null || !track.setPreferredDevice(output))
            log("call: no telephony output, the caller may not hear the agent")
        track.play()
        try {
            while (!stopped) {
                // The timeout lets the loop recheck stopped every 200 ms when no audio arrives.
                val item = playback.poll(200, TimeUnit.MILLISECONDS) ?: continue
                when (item) {
                    is Chunk -> {
                        // The generation the chunk arrived under; after a clear, even one that
                        // comes once the chunk is taken, it no longer matches.
                        val gen = item.generation
                        var off = 0
                        while (off < item.samples.size && gen == generation && !stopped) {
                            val written = track.write(item.samples, off, item.samples.size - off)
                            if (written <= 0) break
                            off += written
                        }
                        // Pause and flush drop audio already inside the track's buffer; play
                        // re-arms it for the next chunk.
                        if (gen != generation) { track.pause(); track.flush(); track.play() }
                    }
                    is Mark -> {
                        // Give the audio written before the mark time to play out, then ack it.
                        Thread.sleep(250)
                        ws?.send(JSONObject().put("event", "mark")
                            .put("mark", JSONObject().put("name", item.name)).toString())
                    }
                }
            }
        } catch (_: InterruptedException) {
        } finally {
            try { track.stop() } catch (_: Throwable) {}
            track.release()
        }
    }

    // 8 kHz -> 16 kHz by repeating each sample.
    private fun upsample(samples: ShortArray): ShortArray {
        val out = ShortArray(samples.size * 2)
        // [a, b] becomes [a, a, b, b].
        for (i in out.indices) out[i] = samples[i / 2]
        return out
    }

    companion object {
        const val RATE = 16000
    }
}
