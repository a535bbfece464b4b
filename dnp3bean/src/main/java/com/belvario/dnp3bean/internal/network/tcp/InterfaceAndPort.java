package com.belvario.dnp3bean.internal.network.tcp;

import java.net.InetAddress;

/** Key of a shared TCP server: the local interface (null: all) and the port it listens on. */
record InterfaceAndPort(InetAddress localAddress, int port) {}
