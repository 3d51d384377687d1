/*
 * Encodes a series of Bitmaps into an H.264 MP4 file. start configures a MediaCodec encoder for
 * YUV420 semi-planar input and opens a MediaMuxer on a file descriptor or a path. Each
 * encodeFrame_bitmap call converts a Bitmap to NV12 bytes, queues them with a timestamp taken from
 * a running frame counter, and moves whatever encoded output is ready into the muxer. stop sends
 * end-of-stream, drains the rest and releases both objects. The track is added only when the
 * encoder reports its output format, so muxerStarted and trackIndex are shared by both drain
 * loops, and calls must go start, frames, stop.
 */
package com.zennedor.earcamera.Tool;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Holds one recording at a time: start creates the codec and muxer, stop releases them, and both
 * reset muxerStarted and pts so the object can record again.
 */
public class CustomVideoEncoder  {

    private MediaCodec mediaCodec;      //媒体编解码器，用于将原始的视频数据压缩为 H.264 格式
    private MediaMuxer mediaMuxer;      //封装器，把已经编码好的H.264视频按照MP4格式存到文件
    private int width;                  //视频宽
    private int height;                 //视频高
    private int frameRate;              //帧率
    private String outputFilePath;      //输出文件路径
    private FileDescriptor fileDescriptor;
    /**
     * Stays -1 until the encoder's format-changed event adds the track to the muxer.
     */
    private int trackIndex = -1;        //视频轨道标识
    private boolean muxerStarted = false;       //打包器是否已经打开
    private long pts = 0;               //帧序号

    public CustomVideoEncoder(FileDescriptor fileDescriptor, int width, int height, int frameRate) {
        this.fileDescriptor = fileDescriptor;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    public CustomVideoEncoder(String outputFilePath, int width, int height, int frameRate) {
        this.outputFilePath = outputFilePath;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    /**
     *
     *  打印当前设备H.264编码器（AVC）支持哪些原始图像颜色格式（colorFormat）
     *
     *  为了:遍历所有设备上能做 H.264 编码的编码器，输出它们支持哪些颜色格式（比如 YUV420Planar、YUV420SemiPlanar 等）。
     *  帮助: MediaCodecList: 扫描设备所有可用编解码器
     *        getCodecInfos(): 获取codec编解码器列表（MediaCodecInfo[]）
     *        "video/avc"：H.264的标准MIME类型
     * */
    public void printAvcEncoderSupportedColorFormats() {
        // Purely diagnostic and called by start each time: only encoders listing video/avc are
        // logged, one line for the encoder name and one per colour format.
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] codecInfos = mediaCodecList.getCodecInfos();
        for (MediaCodecInfo codecInfo : codecInfos) {
            if (!codecInfo.isEncoder()) continue;
            //单个codec编解码器有 支持的格式类型列表（已知一个编解码器可以支持多个格式，比如视频和音频）
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (!type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) continue;
                MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(type);
                RXHLog.logCustomMessage("CodecQuery Encoder: " + codecInfo.getName());
                for (int cf : caps.colorFormats) {
                    RXHLog.logCustomMessage("CodecQuery    ColorFormat: 0x" + Integer.toHexString(cf)
                            + " (" + colorFormatName(cf) + ")");
                }
            }
        }
    }

    /** 颜色格式常量映射（常见几个） */
    public static String colorFormatName(int cf) {
        switch (cf) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                return "COLOR_FormatYUV420Planar";
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return "COLOR_FormatYUV420SemiPlanar (NV12/NV21)";
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                return "COLOR_FormatYUV420Flexible";
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                return "COLOR_QCOM_FormatYUV420SemiPlanar";
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface:
                return "COLOR_FormatYUV420_888 (OMX)";
            default:
                return "Unknown(0x" + Integer.toHexString(cf) + ")";
        }
    }

    /** 选择并返回一个适合的 color format（优先 planar/semiplanar） */
    public static int selectEncoderColorFormat() {
        // Takes the first AVC encoder found and returns the first of its formats, in the encoder's
        // own order, that is semi-planar or planar; if neither is listed it returns the first
        // format, and with no AVC encoder it returns semi-planar.
        MediaCodecInfo codecInfo = selectAvcEncoder();
        if (codecInfo != null) {
            MediaCodecInfo.CodecCapabilities caps = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
            for (int cf : caps.colorFormats) {
                if (cf == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    return cf; // 优先 NV12
                } else if (cf == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    return cf; // 或者 I420
                }
            }
            return caps.colorFormats[0];
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /** 查找支持 video/avc 的 encoder（返回任意一个） */
    public static MediaCodecInfo selectAvcEncoder() {
        // Returns the first encoder in list order that supports video/avc, matched ignoring case,
        // or null when none does.
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo codecInfo : mediaCodecList.getCodecInfos()) {
            if (!codecInfo.isEncoder()) continue;
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    public void start() throws IOException {

        // 0.打印编码器信息
        this.printAvcEncoderSupportedColorFormats();

        // 1.媒体格式，用于定义编码视频的基本参数
        MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                width,
                height
        );

        //选择编码格式
        int color = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar; //YUV420 半平面（YYYY UV UV...）
        // The colour format is fixed to semi-planar and must match the layout bitmapToNV12
        // produces: a full Y plane followed by interleaved chroma pairs.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, color);

        //设置编码参数：比特率=1200000带宽（1.2Mbps）,帧率=帧率
        format.setInteger(MediaFormat.KEY_BIT_RATE, 1200000);   // 带宽
        // computePresentationTime reads the same frameRate field, so the declared rate and the
        // frame timestamps agree.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);   // 帧率
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); // 关键帧间隔：1 秒

        // 2.创建编码器，并启动编码器
        mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // The two nulls mean no output Surface and no crypto, so input arrives as byte buffers
        // filled by encodeFrame.
        mediaCodec.configure(
                format,
                null,
                null,
                MediaCodec.CONFIGURE_FLAG_ENCODE
        );
        mediaCodec.start();

        // 3.媒体打包器：android10及以上且有文件描述符时写入描述符，否则写入输出路径
        // A muxer that cannot be made releases the started encoder before the failure goes on.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && fileDescriptor != null) {
                mediaMuxer = new MediaMuxer(fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } else {
                mediaMuxer = new MediaMuxer(outputFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
        } catch (IOException e) {
            mediaCodec.release();
            throw e;
        }

        // 4.重置相关状态标志
        muxerStarted = false;
        pts = 0;
    }

    //将 Bitmap 转为 YUV420 半平面数据后编码该帧
    public void encodeFrame_bitmap(Bitmap src) {
        // The Bitmap should be the width and height given to the constructor, since the byte count
        // follows the Bitmap while the codec was configured with the constructor sizes.
        byte[] nv12 = bitmapToNV12(src);
        encodeFrame(nv12);
    }

    private static byte[] bitmapToNV12(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // NV12 holds one Y byte per pixel plus a quarter-size U and V plane interleaved, so the
        // buffer is w*h*3/2; for 640×480 that is 307200 Y bytes and 460800 in all.
        int frameSize = w * h;
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);

        byte[] yuv = new byte[frameSize * 3 / 2];
        int yIndex = 0;
        int uvIndex = frameSize;

        int R, G, B, Y, U, V;
        int index = 0;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int pixel = argb[index++];
                // getPixels returns packed ARGB ints, so blue is the low byte, then green, then
                // red; alpha is ignored.
                B = pixel & 0xff;
                G = (pixel >> 8) & 0xff;
                R = (pixel >> 16) & 0xff;

                // 计算Y分量
                Y = (int) (0.299 * R + 0.587 * G + 0.114 * B);
                // 计算U、V分量
                U = (int) (-0.169 * R - 0.331 * G + 0.5 * B + 128);
                // Y, U and V use BT.601 weights, with U and V offset by 128 so zero colour sits at
                // mid-range; clamp keeps each result within 0–255 before the byte cast.
                V = (int) (0.5 * R - 0.419 * G - 0.081 * B + 128);

                yuv[yIndex++] = (byte) clamp(Y);
                // 每2x2像素块采样一次U/V，UV交错排列
                if ((j % 2 == 0) && (i % 2 == 0)) {
                    // Only pixels on even rows and even columns emit a U,V pair, so a 4×2 image
                    // gives pairs from (0,0) and (2,0): 4 chroma bytes after 8 Y bytes, exactly
                    // w*h/2.
                    yuv[uvIndex++] = (byte) clamp(U);
                    yuv[uvIndex++] = (byte) clamp(V);
                }
            }
        }
        return yuv;
    }

    private static int clamp(int val) {
        if (val < 0) return 0;
        if (val > 255) return 255;
        return val;
    }

    /**
     * 编码一帧图像
     *
     * @param input 编码数据（YUV420 半平面格式的纯图像数据）
     *
     *  把原始 RGB 图像数据先转换成 YUV 数据，然后直接传递给编码器缓冲区就可以编码
     */
    private void encodeFrame(byte[] input) {

        // dequeueInputBuffer: 输入缓冲区索引（指明要把原始yuv数据放到inputbuffer中 的哪一块地址）
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(10000); //拿到哪一个 input index
        // A negative index means no input buffer freed within the 10 ms wait; the frame is then
        // not queued, the counter does not advance, and the output drain below still runs.
        if (inputBufferIndex >= 0) {

            //getInputBuffer: 输入缓冲区本身
            ByteBuffer inputBuffer = getInputBuffer(mediaCodec, inputBufferIndex);

            //清空缓冲区后写入数据
            inputBuffer.clear();
            inputBuffer.put(input);

            //提交到队列
            long pts = computePresentationTime(this.pts++); //获取pts
            // The post-increment stamps this frame with the current counter and moves it on; the
            // local pts holds microseconds and shadows the field.
            mediaCodec.queueInputBuffer(
                    inputBufferIndex,   //要提交哪一个input
                    0,      //开始位置
                    input.length,   //数据量
                    pts,            //presentationTimeUs pts
                    0
            );
        }

        //取出编码输出数据，并写入媒体混合器
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // The zero timeout makes this a non-blocking poll that stops at the first
        // INFO_TRY_AGAIN_LATER, so output for recent frames may be written on a later call or in
        // stop.
        while (true) {
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);

            //返回 -1，说明当前没有可用的编码输出数据，直接退出
            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            }

            // The first format-changed event carries the codec config the muxer needs, so the
            // track is added and the muxer started only here.
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) {
                    throw new RuntimeException("Format changed twice");
                }
                MediaFormat newFormat = mediaCodec.getOutputFormat();
                trackIndex = mediaMuxer.addTrack(newFormat);
                mediaMuxer.start();
                muxerStarted = true;
                continue;
            }

            if (outputBufferIndex >= 0) {
                // Encoded data before the format event has no track to go to, so that case throws.
                if (!muxerStarted) {
                    throw new RuntimeException("Muxer has not started");
                }
                ByteBuffer outputBuffer = getOutputBuffer(mediaCodec, outputBufferIndex);
                mediaMuxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
            }
        }
    }

    private static ByteBuffer getInputBuffer(MediaCodec codec, int inputBufferIndex) {
        return codec.getInputBuffer(inputBufferIndex);
    }

    private static ByteBuffer getOutputBuffer(MediaCodec codec, int outputBufferIndex) {
        return codec.getOutputBuffer(outputBufferIndex);
    }

    /**
     * input pts
     * @param frameIndex 帧序号
     * @return 微秒为单位的 presentationTimeUs
     */
    private long computePresentationTime(long frameIndex) {
        // Converts a frame index to microseconds, multiplying before dividing to keep precision:
        // at 30 fps frame 3 gives 3*1000000/30 + 132 = 100132, with the same 132 µs added to every
        // frame.
        return frameIndex * 1000000L / frameRate + 132;
    }

    /** 停止编码器并完成封包 */
    public void stop() {

        // The end-of-stream marker is an empty buffer stamped one frame after the last queued one;
        // if no input buffer frees within 10 ms or the call throws, no marker is sent and the
        // drain ends by its retry limit.
        try {
            // 发送结束标志
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(10000);
            if (inputBufferIndex >= 0) {
                long pts = computePresentationTime(this.pts);
                mediaCodec.queueInputBuffer(
                        inputBufferIndex,
                        0, 0, pts,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM
                );
            }
        } catch (Exception e) {

        }

        // 取完剩余数据
        // The encoder may still hold frames, so the drain runs until the end-of-stream buffer.
        // Each wait is 10 ms, and about a second of waits in all ends it if that never comes.
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int tries = 0;
        while (true) {
            int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);

            if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (++tries >= 100) {
                    break;
                }
                continue;
            }

            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (muxerStarted) throw new RuntimeException("Format changed twice");

                MediaFormat newFormat = mediaCodec.getOutputFormat();
                trackIndex = mediaMuxer.addTrack(newFormat);
                mediaMuxer.start();
                muxerStarted = true;
                continue;
            }

            if (outputBufferIndex >= 0) {
                if (!muxerStarted) {
                    throw new RuntimeException("Muxer has not started");
                }
                ByteBuffer outputBuffer = getOutputBuffer(mediaCodec, outputBufferIndex);
                mediaMuxer.writeSampleData(trackIndex, outputBuffer, bufferInfo);
                mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                // Stops once the buffer flagged end-of-stream, which follows the marker queued
                // above, has been written.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // 结束
                    break;
                }
            }
        }

        // 释放资源
        mediaCodec.stop();
        mediaCodec.release();
        try {
            mediaMuxer.stop();
        } catch (Exception e) {
            // muxer 未启动时 stop 会抛出 IllegalStateException
        }
        mediaMuxer.release();

        muxerStarted = false;
        pts = 0;
    }
}
