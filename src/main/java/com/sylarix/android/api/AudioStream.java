/*
 * Feeds PCM data to an AudioTrack from a queue of AudioBuffer chunks. sendBatch enqueues a chunk,
 * adds its frames to a running total and asks AudioStreamPool to queue an update. The track's
 * callback every 2048 frames asks for another update. doSend writes as much of the head chunk as
 * the track will take and drops each chunk once it is fully written. endData puts a marker near
 * the end of the queued frames so that onMarkerReached stops the track. play and stop call notify
 * on this object's monitor, which doSend waits on while the track is paused, stopped or out of
 * data.
 */
package com.sylarix.android.api;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.LinkedList;
import java.util.Queue;

public class AudioStream implements AudioTrack.OnPlaybackPositionUpdateListener {

    private int totalFrames = 0;
    /**
     * Adds, peeks, polls and clears lock on the queue object itself.
     */
    private final Queue<AudioBuffer> queue = new LinkedList<AudioBuffer>();

    public boolean trackRelease = false;
    public boolean isFinished = false;
    public boolean isStarted = false;
    /**
     * Counts calls to getQueuedBuffers that see a non-empty queue, and goes back to zero on every
     * tenth one.
     */
    private int queires = 0;


    public final AudioTrack track;

    public AudioStream(AudioTrack track) {
        this.track = track;
        // Each 2048 frames played, onPeriodicNotification runs and asks the pool to queue another
        // update.
        track.setPositionNotificationPeriod(2048);
        track.setPlaybackPositionUpdateListener(this);
    }

    public void sendBatch(byte[] data, int size) {
        isStarted = true;
        AudioBuffer buffer = new AudioBuffer();
        buffer.data = data;
        buffer.pointer = 0;
        buffer.size = size;

        // Bytes per frame: channels times 1 for 8-bit PCM, otherwise 2. For stereo 16-bit that is
        // 4, so a size of 8192 adds 2048 frames.
        int frameSize = track.getChannelCount() * (track.getAudioFormat()!=AudioFormat.ENCODING_PCM_8BIT ? 2 : 1);
        totalFrames += size / frameSize;
        // Sums the signed bytes over the full array length, not just the first size bytes.
        for (int i = 0; i < buffer.data.length; i++)
            buffer.hash += buffer.data[i];
        synchronized (queue) {
            queue.add(buffer);
        }
        sendMoreData();
    }

    public int getQueuedBuffers() {
        // On every tenth call that finds data still queued, the stream is also handed to
        // AudioStreamingWorker.
        if (queue.size() > 0) {
            queires += 1;
            if (queires >= 10) {
                queires = 0;
                AudioStreamingWorker.getWorker().queueUpdate(this);
            }
        }
        return queue.size();
    }

    public void stop() {
        // If no data was ever sent, the track is released at once and the flush and stop below are
        // skipped.
        if (!isStarted) {
            track.release();
            return;
        }
        trackRelease = true;
        AudioStreamPool.getInstance().removeUpdate(this);

        // The queue is cleared before notify, so a doSend woken from its wait in the loop finds it
        // empty and returns.
        synchronized (queue) {
            queue.clear();
        }
        synchronized (this) {
            this.notify();
        }

        synchronized (track) {
            // flush and stop run only on an initialized track, and under the track's lock.
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                track.flush();
                track.stop();
            }
        }
    }

    public void play() {

        track.play();
        // Wakes a doSend that is waiting because the track was paused or stopped, or because it
        // had run out of data.
        synchronized (this) {
            this.notify();
        }
    }

    @Override
    public void onMarkerReached(AudioTrack track) {
        // Any exception from stopping the track is swallowed.
        try {
            if (track.getState() == AudioTrack.STATE_INITIALIZED) {
                track.stop();
            }
        }
        catch (Exception e) {

        }
    }

    @Override
    public void onPeriodicNotification(AudioTrack track) {
        sendMoreData();
    }

    private void sendMoreData() {
        AudioStreamPool.getInstance().queueUpdate(this);
    }

    /**
     * For example, 44100 queued frames put the marker at frame 43076.
     */
    public void endData() {
        // stop the track 1024 frames before the end of the queued data
        track.setNotificationMarkerPosition(totalFrames - 1024);
    }

    public boolean isFinished() {
        return isFinished;
    }


    /**
     * Static form for a track that has no AudioStream: the marker goes frames minus 1024 in, and
     * TrackWatcher.instance becomes the listener.
     */
    public static void watchTrack(AudioTrack track, int frames) {

        track.setNotificationMarkerPosition(frames - 1024);
        track.setPlaybackPositionUpdateListener(TrackWatcher.instance);
    }

    public void doSend() {
        // With nothing queued, it first waits out a pause or stop. If the track is then playing,
        // it sets isFinished and blocks until the next play or stop notify.
        if (queue.isEmpty()) {
            synchronized (this) {
                if (track.getPlayState()==AudioTrack.PLAYSTATE_PAUSED || track.getPlayState()==AudioTrack.PLAYSTATE_STOPPED) {
                    try { this.wait(); } catch (InterruptedException e) {}
                }
            }
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                isFinished = true;
                synchronized (this) {
                    try { this.wait(); } catch (InterruptedException e) {}

                }
            }
        }

        while (!queue.isEmpty()) {
            if (track.getPlayState()==AudioTrack.PLAYSTATE_PAUSED || track.getPlayState()==AudioTrack.PLAYSTATE_STOPPED) {
                // we isWaiting here till resume
                try {
                    // The state is checked again under the lock, so a play that has already
                    // started the track does not leave this thread waiting for a notify that has
                    // already happened.
                    synchronized (this) {
                        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
                            this.wait();
                    }
                    // After a stop, the queue is empty, so the method returns instead of writing.
                    if (queue.isEmpty())
                        return;
                }
                catch (InterruptedException e) {

                }
            }

            AudioBuffer currentBuffer;
            synchronized (queue) {
                currentBuffer = queue.element();
            }

            // Writes from pointer to size. With size 4096 and pointer 1024, it offers 3072 bytes.
            int sent = track.write(currentBuffer.data, currentBuffer.pointer, currentBuffer.size - currentBuffer.pointer);
            if (sent>0) {
                currentBuffer.pointer += sent;
                if (currentBuffer.pointer >= currentBuffer.size) {  // buffer sent, remove from queue
                    synchronized (queue) {
                        queue.poll();
                    }
                }
                else {
                    // A partial write leaves the rest of the chunk at the head of the queue for
                    // the next doSend.
                    break;                                          // no way to push more into
                }
            }
            else {
                // On zero or an error code, the chunk is left as it is and the loop ends; the
                // write is tried again on a later doSend.
                switch (sent) {
                    case AudioTrack.SUCCESS:

                        break;
                    case AudioTrack.ERROR_BAD_VALUE:
                        break;
                    case AudioTrack.ERROR_INVALID_OPERATION:
                        break;
                }
                break;                                              // no way to push more
            }
        }

    }

}
