package com.brivirex.linkit.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PingPort {

  /**
   * To know if this server can resolve the remote host name.
   * @return true if the host name is resolved, false else.
   */
  public static boolean testConnection() {
    try {
      // Only name resolution is tested; no socket is opened to the host.
      InetAddress.getByName("www.booking-service.example");
      return true;
    }
    catch (UnknownHostException e) {
      return false;
    }
  }
}
