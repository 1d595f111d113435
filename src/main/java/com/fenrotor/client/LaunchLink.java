package com.fenrotor.client;

import java.net.URI;

final class LaunchLink {
  final int placeId;
  final String ticket;

  private LaunchLink(int placeId, String ticket) {
    this.placeId = placeId;
    this.ticket = ticket;
  }

  static LaunchLink parse(String value) {
    URI uri = URI.create(value);
    if (!"apexia".equals(uri.getScheme()) || !"play".equals(uri.getRawAuthority())
        || (!"".equals(uri.getRawPath()) && !"/".equals(uri.getRawPath()))
        || uri.getRawFragment() != null || uri.getRawQuery() == null) {
      throw new IllegalArgumentException("Expected an Apexia Play link");
    }

    String placeId = null;
    String ticket = null;
    // Parameters without '=' and unknown names are skipped, but a repeated placeId or ticket is
    // rejected. Values are matched raw, so percent-encoded text fails the patterns below.
    for (String parameter : uri.getRawQuery().split("&")) {
      String[] parts = parameter.split("=", 2);
      if (parts.length != 2) continue;
      switch (parts[0]) {
        case "placeId":
          if (placeId != null) throw new IllegalArgumentException("Repeated place ID");
          placeId = parts[1];
          break;
        case "ticket":
          if (ticket != null) throw new IllegalArgumentException("Repeated Play ticket");
          ticket = parts[1];
          break;
      }
    }
    // The place id has no leading zero and at most ten digits. A value above 2147483647, such as
    // 9999999999, still makes parseInt throw NumberFormatException.
    if (placeId == null || !placeId.matches("[1-9][0-9]{0,9}")
        || ticket == null || !ticket.matches("[0-9a-f]{64}")) {
      throw new IllegalArgumentException("Invalid Apexia Play link");
    }
    return new LaunchLink(Integer.parseInt(placeId), ticket);
  }
}
