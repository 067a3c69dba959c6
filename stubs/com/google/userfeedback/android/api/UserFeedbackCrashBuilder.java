// Stand-in for the user-feedback client's crash builder: collects the crash details into a
// UserFeedbackCrashData.
package com.google.userfeedback.android.api;

public class UserFeedbackCrashBuilder {
  private String exceptionClassName;
  private String exceptionMessage;
  private String throwFileName;
  private int throwLineNumber;
  private String throwClassName;
  private String throwMethodName;
  private String stackTrace;

  private UserFeedbackCrashBuilder() {
  }

  public static UserFeedbackCrashBuilder newInstance() {
    return new UserFeedbackCrashBuilder();
  }

  public UserFeedbackCrashBuilder setExceptionClassName(String exceptionClassName) {
    this.exceptionClassName = exceptionClassName;
    return this;
  }

  public UserFeedbackCrashBuilder setExceptionMessage(String exceptionMessage) {
    this.exceptionMessage = exceptionMessage;
    return this;
  }

  public UserFeedbackCrashBuilder setThrowFileName(String throwFileName) {
    this.throwFileName = throwFileName;
    return this;
  }

  public UserFeedbackCrashBuilder setThrowLineNumber(int throwLineNumber) {
    this.throwLineNumber = throwLineNumber;
    return this;
  }

  public UserFeedbackCrashBuilder setThrowClassName(String throwClassName) {
    this.throwClassName = throwClassName;
    return this;
  }

  public UserFeedbackCrashBuilder setThrowMethodName(String throwMethodName) {
    this.throwMethodName = throwMethodName;
    return this;
  }

  public UserFeedbackCrashBuilder setStackTrace(String stackTrace) {
    this.stackTrace = stackTrace;
    return this;
  }

  public UserFeedbackCrashData build() {
    return new UserFeedbackCrashData(exceptionClassName, exceptionMessage, throwFileName,
        throwLineNumber, throwClassName, throwMethodName, stackTrace);
  }
}
