package org.fensarex.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Stand-in for directory fsync, which Robolectric's Os.open can't open: a directory is opened as a
 * read channel, and fsync forces it to disk. Regular files go to Robolectric's own Os.
 */
@Implements(Os.class)
public final class ShadowDirectoryOs {
    private static final Map<FileDescriptor, FileChannel> directories = new ConcurrentHashMap<>();

    @Implementation
    public static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (!new File(path).isDirectory()) return reflector(OsReflector.class).open(path, flags, mode);
        try {
            FileDescriptor descriptor = new FileDescriptor();
            directories.put(descriptor, FileChannel.open(new File(path).toPath(), StandardOpenOption.READ));
            return descriptor;
        } catch (IOException e) {
            throw new ErrnoException("open", 5);
        }
    }

    @Implementation
    public static void fsync(FileDescriptor descriptor) throws ErrnoException {
        FileChannel channel = directories.get(descriptor);
        if (channel == null) {
            reflector(OsReflector.class).fsync(descriptor);
            return;
        }
        try {
            channel.force(true);
        } catch (IOException e) {
            throw new ErrnoException("fsync", 5);
        }
    }

    @Implementation
    public static void close(FileDescriptor descriptor) throws ErrnoException {
        FileChannel channel = directories.remove(descriptor);
        if (channel == null) {
            reflector(OsReflector.class).close(descriptor);
            return;
        }
        try {
            channel.close();
        } catch (IOException e) {
            throw new ErrnoException("close", 5);
        }
    }

    @ForType(Os.class)
    interface OsReflector {
        @Static @Direct FileDescriptor open(String path, int flags, int mode) throws ErrnoException;

        @Static @Direct void fsync(FileDescriptor descriptor) throws ErrnoException;

        @Static @Direct void close(FileDescriptor descriptor) throws ErrnoException;
    }
}
