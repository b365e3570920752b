package com.ibm.jsse2;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

abstract class ProtoSSLEngine {
    abstract ProtoSSLEngineResult wrap(ByteBuffer src, ByteBuffer dst) throws SSLException;

    abstract ProtoSSLEngineResult unwrap(ByteBuffer src, ByteBuffer dst) throws SSLException;

    abstract Runnable getDelegatedTask();

    abstract void closeOutbound();

    abstract SSLSession getSession();
}
