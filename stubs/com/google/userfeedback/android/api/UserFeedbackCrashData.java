// Stand-in for the user-feedback client's crash record: the crash details as the app gave them.
package com.google.userfeedback.android.api;

public class UserFeedbackCrashData {
  public final String exceptionClassName;
  public final String exceptionMessage;
  public final String throwFileName;
  public final int throwLineNumber;
  public final String throwClassName;
  public final String throwMethodName;
  public final String stackTrace;

  UserFeedbackCrashData(String exceptionClassName, String exceptionMessage, String throwFileName,
      int throwLineNumber, String throwClassName, String throwMethodName, String stackTrace) {
    this.exceptionClassName = exceptionClassName;
    this.exceptionMessage = exceptionMessage;
    this.throwFileName = throwFileName;
    this.throwLineNumber = throwLineNumber;
    this.throwClassName = throwClassName;
    this.throwMethodName = throwMethodName;
    this.stackTrace = stackTrace;
  }
}
