/*
 * A checked exception whose numeric code callers read with getCode; the one-argument constructor
 * builds its message from the code alone.
 */
package com.dravaria.link;

/**
 * The SDK's checked error: 51 before init, 950x for the sandbox.
 */
public class IESException extends Exception {
  private final int code;

  public IESException(int code) {
    this(code, "IES error " + code);
  }

  public IESException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
