/*
 * Wraps a response handler as a Callable, so it can run wherever a Callable is accepted: call()
 * hands the client fixed at construction to the inherited execute, and subclasses supply the
 * results for OK and no-content responses.
 */
package com.google.apps.dots.android.dotslib.http;

import com.google.apps.dots.android.dotslib.sync.ResponseHandler;
import com.google.apps.dots.android.dotslib.sync.SyncException;

import java.util.concurrent.Callable;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;

/**
 * DotsClient command.
 *
 * @param <T> the return type
 */
public abstract class DotsClientCommand<T> extends ResponseHandler<T> implements Callable<T> {

  private final HttpClient client;

  public DotsClientCommand(HttpClient client) {
    this.client = client;
  }

  /**
   * Any SyncException from execute passes straight to the caller, since nothing here catches it.
   */
  @Override
  public T call() throws SyncException {
    return execute(client);
  }

  @Override
  protected abstract T handleOk(HttpEntity responseEntity) throws SyncException;

  @Override
  protected abstract T handleNoContent() throws SyncException;

}
