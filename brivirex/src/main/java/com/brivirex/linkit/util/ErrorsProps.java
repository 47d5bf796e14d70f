/*
 * Loads four error messages once, when the class initialises, from the Errors bundle of this
 * package into public static fields.
 */
package com.brivirex.linkit.util;

import java.util.ResourceBundle;

public class ErrorsProps {

  private static final String RESOURCE_PATH = "com/brivirex/linkit/util/";

  public static String CREATE_FILE_ERROR;
  public static String MOVE_FILE_ERROR;
  public static String SEND_ERROR;
  public static String PARSING_RESPONSE_FAILED;

  static {
    // If the bundle or any of the keys is missing, this throws and the class fails to initialise.
    ResourceBundle brivirexErrors =
      ResourceBundle.getBundle(RESOURCE_PATH + "Errors");
    CREATE_FILE_ERROR = brivirexErrors.getString("create.file.error");
    MOVE_FILE_ERROR = brivirexErrors.getString("move.file.error");
    SEND_ERROR = brivirexErrors.getString("send.error");
    PARSING_RESPONSE_FAILED = brivirexErrors.getString("parsing.response.failed");
  }
}
