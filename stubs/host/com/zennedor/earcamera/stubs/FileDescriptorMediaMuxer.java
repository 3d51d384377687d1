package com.zennedor.earcamera.stubs;

import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for android.media.MediaMuxer's FileDescriptor constructor (what VideoSaveUtil's media
 * store output leads to). Robolectric's ShadowMediaMuxer writes the samples it gets straight to
 * the file, but only knows the descriptors of files it opened from a path, so its nativeSetup
 * fails on any other descriptor. This shadow extends it and first gives such a descriptor its
 * own output stream; adding tracks, writing samples and stopping stay ShadowMediaMuxer's.
 * Registered for every test and the start in robolectric.properties (shadows=...).
 */
@Implements(MediaMuxer.class)
public class FileDescriptorMediaMuxer extends ShadowMediaMuxer {

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) throws IOException {
        Map<FileDescriptor, FileOutputStream> streams = ReflectionHelpers.getStaticField(ShadowMediaMuxer.class, "fdToStream");
        streams.computeIfAbsent(fd, FileOutputStream::new);
        return ShadowMediaMuxer.nativeSetup(fd, format);
    }
}
