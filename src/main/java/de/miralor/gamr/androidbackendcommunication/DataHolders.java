/*
 * Carries one request's inputs into AndroidBackendTask, which reads only the first holder. Fields
 * are public and unchecked, and the task nulls c after running a requested task.
 */
package de.miralor.gamr.androidbackendcommunication;

import android.content.Context;

import de.miralor.gamr.network.Headers;
import de.miralor.gamr.network.RequestParams;
import de.miralor.gamr.network.StringEntity;

import java.io.File;

class DataHolders {
  public Context c;
  public AndroidBackendTask.TaskMethod taskMethod;
  public String url;
  public RequestParams params;
  public StringEntity entity;
  public Headers headers;
  public AndroidUser.LoginMethod loginMethod;
  public File file;
}
