/*
 * Records the device screen to an MP4 file in the public Movies folder through a MediaProjection,
 * an H.264 surface encoder and a MediaMuxer. A projection must be set with setmMediaProjection
 * before startRecording. startRecording names the file, sizes the video to the screen, configures
 * the encoder, opens the muxer, mirrors the screen into the encoder's input surface through a
 * virtual display and starts draining. drainEncoder reposts itself on the main looper every 10 ms
 * and moves encoded frames into the muxer. releaseEncoders stops that loop, frees every media
 * object and registers the file in MediaStore. Below Lollipop each of these methods does nothing.
 */
package com.galsavel.myflight.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class MediaRecorder {

    private final String TAG = "MediaRecorder";
    /**
     * H.264/AVC, used both to create the encoder and to build its output format.
     */
    private static final String VIDEO_MIME_TYPE = "video/avc";

    private MediaMuxer mMuxer;
    /**
     * Becomes true only after mMuxer.start(); samples are written, and stop() is called, only
     * while it is true.
     */
    private boolean mMuxerStarted = false;
    private MediaProjection mMediaProjection;
    private MediaProjectionManager mMediaProjectionManager;
    private Surface mInputSurface;
    private MediaCodec mVideoEncoder;
    private MediaCodec.BufferInfo mVideoBufferInfo;
    /**
     * Stays -1 until the encoder reports its output format and the track is added; a second format
     * change then throws.
     */
    private int mTrackIndex = -1;

    // Overwritten with the screen size when recording starts.
    private static int VIDEO_WIDTH = 720;
    private static int VIDEO_HEIGHT = 1280;

    /**
     * Drain runs are posted to the main looper, so every rescheduled drain runs on the main
     * thread.
     */
    private final Handler mDrainHandler = new Handler(Looper.getMainLooper());
    private Runnable mDrainEncoderRunnable = new Runnable() {
        @Override
        public void run() {
            drainEncoder();
        }
    };

    /**
     * Supplies the display service, the display metrics and the content resolver used for the
     * MediaStore insert.
     */
    private AppCompatActivity activity;
    private String fileName;
    /**
     * fileName is the bare name, used as the MediaStore title; fileVideo is the full path stored
     * in the DATA column.
     */
    private String fileVideo;

    public MediaRecorder(AppCompatActivity activity) {
        this.activity = activity;
    }

    public MediaProjectionManager getmMediaProjectionManager() {
        return mMediaProjectionManager;
    }

    public void setmMediaProjectionManager(MediaProjectionManager mMediaProjectionManager) {
        this.mMediaProjectionManager = mMediaProjectionManager;
    }

    public MediaProjection getmMediaProjection() {
        return mMediaProjection;
    }

    /**
     * Must be set before startRecording, which creates the virtual display from this projection;
     * releaseEncoders stops it and clears it.
     */
    public void setmMediaProjection(MediaProjection mMediaProjection) {
        this.mMediaProjection = mMediaProjection;
    }

    /**
     * Starts recording.
     */
    public void startRecording() throws RuntimeException {
        // The name stamp is day_month_year_hour_minute without zero padding; Calendar months start
        // at 0, so one is added.
        Calendar calendar = Calendar.getInstance();
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        int mHour = calendar.get(Calendar.HOUR_OF_DAY);
        int mMinute = calendar.get(Calendar.MINUTE);
        String date = "";
        date += mDay + "_" + (mMonth + 1) + "_" + mYear + "_" + mHour + "_" + mMinute;

        // mkdir creates only the last folder level, so this relies on the parent storage folder
        // existing.
        if (!Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).exists()) {
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdir();
        }
        fileVideo = Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_MOVIES) + File.separator + "MyFlight_" + date + "_video.mp4";

        fileName = "MyFlight_" + date + "_video.mp4";

        // The whole capture path needs API 21 for MediaProjection; on older versions only the file
        // names are set and nothing is recorded.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            DisplayManager dm = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
            Display defaultDisplay = dm.getDisplay(Display.DEFAULT_DISPLAY);
            if (defaultDisplay == null) {
                throw new RuntimeException("No display found.");
            }

            // Get the display size and density.
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;
            int screenDensity = metrics.densityDpi;

            // These static sizes are read by prepareVideoEncoder, so they must be set before it
            // runs; they are shared by all instances.
            VIDEO_WIDTH = screenWidth;
            VIDEO_HEIGHT = screenHeight;

            prepareVideoEncoder();

            try {

                // An existing muxer is reused as long as releaseEncoders has not cleared it; the
                // path built here is the same one stored in fileVideo.
                if (mMuxer == null) {
                    mMuxer = new MediaMuxer(Environment.getExternalStoragePublicDirectory(Environment
                            .DIRECTORY_MOVIES) + File.separator + "MyFlight_" + date + "_video.mp4",
                            MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

                }
            } catch (IOException ioe) {
                throw new RuntimeException(ioe.getMessage());
            }


            // Create a new virtual display with the projection as well as the encoder input surface.
            mMediaProjection.createVirtualDisplay("MyFlight-" + Calendar.getInstance().getTime().toString() + "_video",
                    screenWidth, screenHeight, screenDensity, 0, mInputSurface, null, null);

            // Start draining the encoder output
            drainEncoder();

        }

    }

    /**
     * Configures the encoder and prepares the input Surface.
     */
    private void prepareVideoEncoder() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mVideoBufferInfo == null) {
                mVideoBufferInfo = new MediaCodec.BufferInfo();
            }

            // The format uses the screen size in pixels, as set in startRecording.
            MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, VIDEO_WIDTH, VIDEO_HEIGHT);

            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

            // 800 kbit/s at 15 frames per second, with one key frame each second.
            format.setInteger(MediaFormat.KEY_BIT_RATE, 800*1000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);

            format.setInteger(MediaFormat.KEY_CAPTURE_RATE, 15);
            // This key is in microseconds: 33333 µs resends the last frame when the screen has not
            // changed for about 1/30 s, so a still screen still yields frames.
            format.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 33333);

            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            // Create a MediaCodec encoder, and configure it with our format.
            try {
                // The encoder object is created once and kept, but configure runs on every call.
                if (mVideoEncoder == null) {
                    mVideoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE);
                }

                mVideoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

                // MediaCodec accepts createInputSurface only after configure and before start,
                // which is the order kept here.
                if (mInputSurface == null) {
                    mInputSurface = mVideoEncoder.createInputSurface();
                }
                mVideoEncoder.start();
            } catch (IOException e) {
                // Release also stops the projection and inserts a MediaStore row; startRecording
                // then fails with the error instead of going on without an encoder.
                releaseEncoders();
                throw new RuntimeException(e.getMessage());
            }
        }

    }

    /**
     * Extracts all pending data from the encoder and writes it to the muxer.
     * <p/>
     * Returns when there is no more data to drain or end of stream is reached,
     * then schedules itself to run again.
     */
    private boolean drainEncoder() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Removes any pending repost first, so at most one drain stays scheduled.
            mDrainHandler.removeCallbacks(mDrainEncoderRunnable);
            while (true) {
                // A timeout of 0 polls without blocking the main thread.
                int bufferIndex = mVideoEncoder.dequeueOutputBuffer(mVideoBufferInfo, 0);

                if (bufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // nothing available yet

                    break;
                } else if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // should happen before receiving buffers, and should only happen once
                    if (mTrackIndex >= 0) {
                        throw new RuntimeException("format changed twice");
                    }
                    // The muxer needs the encoder's real output format, which carries the codec
                    // config, to add its track before start; until this status arrives nothing is
                    // written.
                    mTrackIndex = mMuxer.addTrack(mVideoEncoder.getOutputFormat());
                    if (!mMuxerStarted && mTrackIndex >= 0) {
                        mMuxer.start();
                        mMuxerStarted = true;
                    }
                } else if (bufferIndex < 0) {
                    // other status codes are ignored
                } else {
                    ByteBuffer encodedData = mVideoEncoder.getOutputBuffer(bufferIndex);
                    if (encodedData == null) {
                        throw new RuntimeException("couldn't fetch buffer at index " + bufferIndex);
                    }

                    // Codec config data is already part of the format given to addTrack, so
                    // setting the size to 0 skips writing it again.
                    if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        mVideoBufferInfo.size = 0;
                    }

                    // Buffers that arrive before the muxer has started are released without being
                    // written.
                    if (mVideoBufferInfo.size != 0 && mMuxerStarted) {
                        // Limits the buffer to its valid bytes, offset to offset + size, before
                        // writing the sample.
                        encodedData.position(mVideoBufferInfo.offset);
                        encodedData.limit(mVideoBufferInfo.offset + mVideoBufferInfo.size);
                        mMuxer.writeSampleData(mTrackIndex, encodedData, mVideoBufferInfo);
                    }

                    // Each dequeued buffer must go back to the codec, or it runs out of output
                    // buffers and stalls.
                    mVideoEncoder.releaseOutputBuffer(bufferIndex, false);

                    // End of stream ends this pass of the loop, but the repost below still runs.
                    if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }

            // The loop goes on every 10 ms until releaseEncoders removes the callback.
            mDrainHandler.postDelayed(mDrainEncoderRunnable, 10);
        }
        // Returns false on every path.
        return false;
    }

    /**
     * Releases encoder resources.
     */
    public void releaseEncoders() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Cancels the pending drain first, so no drain runs on objects being released.
            mDrainHandler.removeCallbacks(mDrainEncoderRunnable);

            if (mMuxer != null) {
                // MediaMuxer allows stop() only after start(), which mMuxerStarted tracks.
                if (mMuxerStarted) {
                    mMuxer.stop();
                }

                mMuxer.release();
                mMuxer = null;
                mMuxerStarted = false;
            }

            // The encoder is stopped and released before its input surface, which is freed
            // separately below.
            if (mVideoEncoder != null) {
                mVideoEncoder.stop();
                mVideoEncoder.release();
                mVideoEncoder = null;
            }

            if (mInputSurface != null) {
                mInputSurface.release();
                mInputSurface = null;
            }

            // Stopping the projection means a new one must be set before the next startRecording.
            if (mMediaProjection != null) {
                mMediaProjection.stop();
                mMediaProjection = null;
            }

            // Resetting the buffer info and the track index lets the next start make a fresh
            // BufferInfo and accept a new format change.
            mVideoBufferInfo = null;
            mDrainEncoderRunnable = null;
            mTrackIndex = -1;

            // Registers the file in MediaStore on every release, including the encoder-failure
            // path in prepareVideoEncoder.
            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Video.Media.TITLE, fileName);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.VideoColumns.DATA, fileVideo);

            activity.getContentResolver().insert
                    (MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        }
    }
}
