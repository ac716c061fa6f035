/*
 * Routes app log messages to logcat, to a JSON-lines log file and to the backend, using settings
 * loaded once from the backend configuration. Each public level method goes through privLog.
 * privLog filters by the minimum level, writes to logcat and the file, and hands entries to
 * logToBackend when asked or at ERROR and above. Entries that cannot be sent because there is no
 * context, or that fail with a retryable error, are appended to a cache file. When the log file
 * reaches 1 MiB, or sendCachedLogsToBackend is called, the whole file is sent as one JSON array
 * and truncated once the backend accepts it. All state is static and set up by the static
 * initializer, which must run before any log call.
 */
package de.miralor.gamr.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import de.miralor.gamr.androidbackendcommunication.AndroidBackend;
import de.miralor.gamr.androidbackendcommunication.AndroidBackendResponse;
import de.miralor.gamr.androidbackendcommunication.AndroidUser;
import de.miralor.gamr.network.Headers;
import de.miralor.gamr.network.HttpResponseHandler;
import de.miralor.gamr.network.NetworkCommunication;
import de.miralor.gamr.network.StringEntity;
import de.miralor.gamr.utils.backend.BackendConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class MyLog {
	
	////////////////////////////////////
	// F I L E  &  L O G   C O N F I G //
	////////////////////////////////////
	@SuppressLint("SdCardPath")
	private final static File DIR = new File("/data/data/de.miralor.gamr/files");
	/**
	 * Size at which checkForSending uploads the log file after a write; 1048576 bytes is 1024 ×
	 * 1024.
	 */
	private final static long MAX_WRITE_FILE_SIZE = 1048576; // 1 MiB
	/**
	 * Upper bound on characters read per upload; the bound actually used is the smaller of this
	 * and a quarter of the free heap.
	 */
	private final static long MAX_READ_FILE_SIZE = 2097152; // 2 MiB
	private final static String LOG_PREFIX = "GR::";
	private final static String MYLOG_TAG = LOG_PREFIX + "MyLog";
	/**
	 * Same order as the Android levels 2 to 7, so index i here and in LOG_LEVELS belongs to level
	 * i + 2.
	 */
	private final static String[] LOG_LEVEL_LETTERS = {"V", "D", "I", "W", "E", "A"};
	private final static String[] LOG_LEVELS = {"VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT"};
	/**
	 * Shared by every entry and set to UTC in the static block; getLoggableJson is synchronized
	 * because SimpleDateFormat keeps mutable state.
	 */
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
	private final static Channel DEFAULT_CHANNEL = Channel.SYSTEM;
	
	/**
	 * logFile is set only when checkFile succeeds for log.txt, and logCache only when the cache
	 * check succeeds; either may stay null.
	 */
	private static File logFile, logCache;
	/**
	 * storeConfig is a dirty flag raised by the setters and cleared by storeConfig(Context).
	 * configLoaded makes loadConfig read settings only once.
	 */
	private static boolean storeConfig = false, forbidFileLogging = false, configLoaded = false;
	private static boolean defaultLogToFile = false, defaultLogToBackend = false;
	/**
	 * Both levels use the Android constants 2 to 7. The initial 0 lets every level through until a
	 * setter or loadConfig runs.
	 */
	private static int minimumLogLevel = 0, logLevel = 0;
	
	public static enum Channel {USER, SYSTEM}
	
	static {
		// mkdirs can fail by returning false or by throwing, so both outcomes are reported below.
		if(!DIR.exists()) {
			if(!ConfigConstants.DEVELOP_MODE) {
				Log.w(MYLOG_TAG, "Files directory " +DIR + " does not exist. Trying to create it...");
			}
			boolean exist = false;
			try {
				exist = DIR.mkdirs();
			} catch(Exception e) {
				loge("Log directory " + DIR + " does not exist and cannot be created!!!");
				logToBackend("Log directory " + DIR + " does not exist and cannot be created!!!", Log.ERROR, Channel.SYSTEM, null, null);
			}
			if(!exist) {
				loge("Log directory " + DIR + " does not exist and cannot be created!!!");
				logToBackend("Log directory " + DIR + " does not exist and cannot be created!!!", Log.ERROR, Channel.SYSTEM, null, null);
			}
		}
		
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// Check log file for writing
		checkFile("log.txt", true);
		// The cache check below overwrites forbidFileLogging, so the log-file result is saved here
		// and restored afterwards; a broken cache must not disable file logging.
		boolean tmpForbidFileLogging = forbidFileLogging;
		
		// Logcache file (for caching logs in case of network fail)
		File cache = new File(DIR, "log.cache");
		checkFile(cache.getName(), false);
		if(!forbidFileLogging) {
			logCache = cache;
		}
		forbidFileLogging = tmpForbidFileLogging;
		
		// Calls logToFile directly rather than privLog, so this line is written even before any
		// config has been loaded.
		logToFile("App running with version " + ConfigConstants.APP_VERSION, Log.INFO, MYLOG_TAG, Channel.SYSTEM, null, null);
		info(ConfigConstants.DEVELOP_MODE ? "The app runs in develop mode." : "The app runs in real mode.");
	}
	
	// constructor
	private MyLog() {}
	
	
	public static String getTag() {
		// Depth 2 skips getCorrectTag and getTag itself, giving the caller's file name, e.g.
		// "GR::MainActivity" for MainActivity.java.
		return getCorrectTag(2);
	}

	public static int getLogLevel() {
		return logLevel;
	}
	
	/**
	 * Determines the log level by letter
	 * @param letter Single V or D or I or W or E or A (case not sensitive)
	 * @return The index of the letter in LOG_LEVEL_LETTERS, or 0 if it was not found
	 */
	public static int getLogLevelByLetter(String letter) {
		// Returns the array index, 0 to 5, not the Android level constant; for example "w" gives
		// 3.
		for(int i = 0; i < LOG_LEVEL_LETTERS.length; i++) {
			if(letter.toUpperCase().equals(LOG_LEVEL_LETTERS[i]) || letter.toLowerCase().equals(LOG_LEVEL_LETTERS[i])) {
				return i;
			}
		}
		error("getLogLevelByLetter couldn't find the level by letter");
		return 0;
	}

	public static void setLogLevel(int level) {
		// Accepts only Log.VERBOSE (2) through Log.ASSERT (7). Storing also marks the config dirty
		// so the next privLog with a context persists it.
		if(level < Log.VERBOSE || level > Log.ASSERT) throw new IllegalArgumentException("Log level must be between 2 and 7; is " + level);
		else {
			logLevel = level;
			storeConfig = true;
		}
	}

	public static File getLogfile() {
		return logFile;
	}
	public static File getLogCacheFile() {
		return logCache;
	}

	public static boolean defaultLogToFile() {
		return defaultLogToFile;
	}
	public static void setDefaultLogToFile(boolean log) {
		defaultLogToFile = log;
		storeConfig = true;
	}

	public static boolean defaultLogToBackend() {
		return defaultLogToBackend;
	}
	public static void setDefaultLogToBackend(boolean log) {
		defaultLogToBackend = log;
		storeConfig = true;
	}

	public static int getMinimumLogLevel() {
		return minimumLogLevel;
	}
	/**
	 * Same 2 to 7 range as setLogLevel. Entries below this level skip logcat and the file, but
	 * ERROR and above still reach the backend.
	 */
	public static void setMinimumLogLevel(int level) {
		if(level < Log.VERBOSE || level > Log.ASSERT) {
			throw new IllegalArgumentException("The log level must be between 2 and 7; is " + level);
		} else {
			minimumLogLevel = level;
			storeConfig = true;
		}
	}
	
	public static void verbose(String text) {
		privLog(text, Log.VERBOSE, defaultLogToFile, defaultLogToBackend, null, DEFAULT_CHANNEL, null);
	}
	public static void verbose(String text, Throwable t) {
		privLog(text, Log.VERBOSE, defaultLogToFile, defaultLogToBackend, t, DEFAULT_CHANNEL, null);
	}
	public static void debug(String text) {
		privLog(text, Log.DEBUG, defaultLogToFile, defaultLogToBackend, null, DEFAULT_CHANNEL, null);
	}
	public static void debug(String text, Throwable t) {
		privLog(text, Log.DEBUG, defaultLogToFile, defaultLogToBackend, t, DEFAULT_CHANNEL, null);
	}
	public static void info(String text) {
		privLog(text, Log.INFO, defaultLogToFile, defaultLogToBackend, null, DEFAULT_CHANNEL, null);
	}
	public static void info(String text, Throwable t) {
		privLog(text, Log.INFO, defaultLogToFile, defaultLogToBackend, t, DEFAULT_CHANNEL, null);
	}
	public static void warn(String text) {
		privLog(text, Log.WARN, defaultLogToFile, defaultLogToBackend, null, DEFAULT_CHANNEL, null);
	}
	public static void warn(String text, Throwable t) {
		privLog(text, Log.WARN, defaultLogToFile, defaultLogToBackend, t, DEFAULT_CHANNEL, null);
	}
	public static void error(String text) {
		privLog(text, Log.ERROR, defaultLogToFile, defaultLogToBackend, null, DEFAULT_CHANNEL, null);
	}
	public static void error(String text, Context c) {
		privLog(text, Log.ERROR, defaultLogToFile, defaultLogToBackend, null, DEFAULT_CHANNEL, c);
	}
	public static void error(String text, Throwable t) {
		// Passes false for the backend flag, but privLog still sends the entry because ERROR is at
		// the backend threshold.
		privLog(text, Log.ERROR, defaultLogToFile, false, t, DEFAULT_CHANNEL, null);
	}
	public static void error(String text, Throwable t, Context c) {
		privLog(text, Log.ERROR, defaultLogToFile, defaultLogToBackend, t, DEFAULT_CHANNEL, c);
	}
	/**
	 * Uses the configured logLevel, which is Log.DEBUG after loadConfig unless "log.level" says
	 * otherwise.
	 */
	public static void log(String text) {
		privLog(text, logLevel, defaultLogToFile, defaultLogToBackend, null, DEFAULT_CHANNEL, null);
	}
	public static void log(Throwable e) {
		privLog(null, logLevel, defaultLogToFile, defaultLogToBackend, e, DEFAULT_CHANNEL, null);
	}
	public static void log(String text, Throwable error) {
		privLog(text, logLevel, defaultLogToFile, defaultLogToBackend, error, DEFAULT_CHANNEL, null);
	}
	public static void log(String text, int level) {
		privLog(text, level, defaultLogToFile, defaultLogToBackend, null, DEFAULT_CHANNEL, null);
	}
	public static void log(String text, int level, Throwable e) {
		privLog(text, level, defaultLogToFile, defaultLogToBackend, e, DEFAULT_CHANNEL, null);
	}
	public static void log(String text, int level, boolean writeToFile, boolean logToBackend, Context c) {
		privLog(text, level, writeToFile, logToBackend, null, DEFAULT_CHANNEL, c);
	}
	public static void log(String text, int level, boolean writeToFile, boolean logToBackend, Throwable t, Context c) {
		privLog(text, level, writeToFile, logToBackend, t, DEFAULT_CHANNEL, c);
	}
	public static void wtf(String text, Throwable e, Context c) {
		privLog(text, Log.ASSERT, defaultLogToFile, defaultLogToBackend, e, DEFAULT_CHANNEL, c);
	}
	/**
	 * User events are never written to the file and always go to the backend path, where an
	 * anonymous device caches them instead of sending.
	 */
	public static void logUserEvent(String name, Context c) {
		privLog(name, Log.INFO, false, true, null, Channel.USER, c);
	}
	public static void logUserEvent(String name, int level, Context c) {
		privLog(name, level, false, true, null, Channel.USER, c);
	}
	
	/**
	 * Sends the logfile to the backend
	 * @param file The logfile
	 * @param c The activity context
	 */
	public static void sendLogFileToBackend(final File file, Context c) {
		// Nothing is sent without a non-empty file, a context and a logged-in user; the file is
		// left untouched in those cases.
		if(file == null) return;
		if(!file.exists() || file.length() == 0) return;
		if(c == null) return;
		if(!AndroidBackend.getInstance(c).getAndroidUser().isLogin()) return;
		try {
			BufferedReader br = null;
			StringBuilder logs = new StringBuilder("[");
			// Example: with 4 MiB of free heap the limit is 1 MiB, not 2 MiB. The count is in
			// characters of non-empty lines, not in bytes.
			long maxReadBytes = Math.min(Runtime.getRuntime().freeMemory() / 4, MAX_READ_FILE_SIZE);
			int bytes = 0;
			try {
				br = new BufferedReader(new FileReader(file));
				String line;
				// Each stored line is one JSON object, so joining them with ", " after "[" builds
				// the body of a JSON array.
				while((line = br.readLine()) != null && bytes < maxReadBytes) {
					if(!line.isEmpty()) {
						logs.append(line).append(", ");
						bytes += line.length();
					}
				}
	        } catch(OutOfMemoryError e) {
	        	loge("Logfile is too big. Sending only a part of it.");
	        } finally {
	        	if(br != null) br.close();
			}
			
			// A length of 1 means only "[" was appended, so an empty or blank file sends nothing.
			if(logs.length() > 1) {
				// Append information and close log array
				logs.append(getLoggableJson("Sending " + bytes + " out of " + file.length() + " bytes from file. All remaining file data would be too big and cause an OutOfMemoryError, so it will be deleted.", MYLOG_TAG, Log.INFO, Channel.SYSTEM, null)).append("]");
				
				StringEntity ent = new StringEntity(logs.toString(), "UTF-8");
				AndroidBackend.getInstance(c).sendDataJson(c, "/api/mobile/log", ent, new AndroidBackendResponse() {
					@Override
					public void onError(int httpCode, int backendCode, Exception e) {
						loge(MYLOG_TAG, "An error occurred while sending the logfile to the backend :", e);
						// HTTP 400 with backend code 101 clears the file just like a success;
						// other errors keep it for the next attempt.
						if(httpCode == HttpURLConnection.HTTP_BAD_REQUEST && backendCode == 101) {
							clearLogFile(file);
						}
					}
					@Override
					public void onSuccess(int code, JSONObject obj) {
						logi("Successfully sent logfile to backend (code " + code + ", JSONObject " + obj);
						clearLogFile(file);
					}
					
					private void clearLogFile(File file) {
						PrintWriter pr = null;
						try {
							// Opening a PrintWriter on the file truncates it to zero length, which
							// empties it without deleting it.
							pr = new PrintWriter(file);
						} catch (FileNotFoundException e) {
							loge(MYLOG_TAG, "Could not delete contents of logfile " + file + ": ", e);
						} finally {
							if(pr != null) pr.close();
						}
					}
				});
			}
		} catch(IOException e) {
			loge(MYLOG_TAG, "An error occurred while reading from the logfile to send it to the backend.", e);
		} catch(JSONException e) {
			loge(MYLOG_TAG, "An error occurred while creating an JSONObject to send it to the backend.", e);
		} catch(StringIndexOutOfBoundsException e) {
			// Happens if an error occurred while getting the substring (e.g. line breaks in logs)
			loge(MYLOG_TAG, "An error occurred while trying to substring a log line (maybe it is in the old format with line breaks).", e);
		}
	}
	
	private static synchronized void privLog(String text, int level, boolean file, boolean backend, Throwable t, Channel ch, Context c) {
		
		// Runs first so the defaults come from the configuration on the first call that has a
		// context; calls with a null context keep the in-memory values.
		loadConfig(c);
		// Depth 3 skips getCorrectTag, privLog and the public wrapper, so the tag names the class
		// that called MyLog.
		String tag = getCorrectTag(3);
		
		if(level >= minimumLogLevel) {
			if(text != null && !text.isEmpty() && ConfigConstants.DEVELOP_MODE) {
				// Text reaches logcat only in develop mode, while a throwable below is logged with
				// Log.w whatever the mode.
				Log.println(level, tag, text);
			}
			
			if(t != null) Log.w(tag, t);
			
			if(file) {
				logToFile(text, level, tag, ch, c, t);
			}
		}
		
		// This check is independent of minimumLogLevel, so ERROR and ASSERT go to the backend even
		// when filtered out locally.
		if(backend || level >= Log.ERROR)
			logToBackend(text, level, ch, t, c);
		
		// Persists setter changes here because this is the first point with a context; with a null
		// context the flag stays raised for a later call.
		storeConfig(c);
	}
	
	private static void logToFile(String text, int level, String tag, Channel ch, Context c, Throwable t) {
		if(forbidFileLogging) {
			loge("Logging to file is forbidden. Probably the logfile was not set up correctly. Please check that.");
		} else if(level >= minimumLogLevel) {
			if(DIR.canWrite()) {
				FileWriter logWriter = null;
				
				// Replace possible multiline text with only a single line
				String s = (text == null) ? "<<empty text value>>" : text.replaceAll("\\n\\r|\\n|\\r", " ");
				
				try {
					logWriter = new FileWriter(logFile, true);
					logWriter.write(getLoggableJson(s, tag, level, ch, t) + "\n");
				} catch(IOException e) {
					loge(MYLOG_TAG, "An error occurred while writing log to file " + logFile.getAbsolutePath() + ". Aborting.", e);
					// Re-runs the file check after a failed write. If the file cannot be used,
					// forbidFileLogging turns on and later writes stop.
					checkFile(logFile.getName(), true);
				} catch(JSONException e) {
					loge(MYLOG_TAG, "An error occurred while creating log JSONObject: ", e);
				} finally {
					if(logWriter != null) {
						try {
							logWriter.close();
						} catch (IOException e) {
							loge(MYLOG_TAG, "Could not close log file writer: ", e);
						}
					}
				}
				
				// Checked after each write so the file is uploaded as soon as it reaches
				// MAX_WRITE_FILE_SIZE.
				checkForSending(logFile, c);
				
			} else {
				loge(MYLOG_TAG, "Can't write to path " + DIR.getAbsolutePath() + ". Please check permission.", new IOException("Can't write to directory: permission denied."));
			}
		}
	}
	
	private static void checkForSending(File file, Context c) {
		if(file != null && file.length() >= MAX_WRITE_FILE_SIZE) {
			sendLogFileToBackend(file, c);
		}
	}
	
	private static void logToBackend(final String text, final int level, final Channel ch, final Throwable t, Context c) {
		// Empty or null text is dropped, so log(Throwable) never reaches the backend.
		if(text == null || text.isEmpty()) return;
		
		// Depth 4: getCorrectTag, logToBackend, privLog, the wrapper, then the caller.
		final String tag = getCorrectTag(4);
		
		// Without a context the backend cannot be reached, so the entry goes to the cache file for
		// sendCachedLogsToBackend.
		if(c == null) {
			
			cacheLogEntry(text, tag, level, t, ch);
			
		} else {
			AndroidUser user = AndroidBackend.getInstance(c).getAndroidUser();
			
			// If device is logged in, send message only as user
			if(user.isLogin() && user.isLoginAllowedWithCredentials() && user.isCreationDone()) {
				
				try {
					JSONArray ja = new JSONArray();
					ja.put(getLoggableJson(text, tag, level, ch, t));
					
					StringEntity ent = new StringEntity(ja.toString(), "UTF-8");
					AndroidBackend.getInstance(c).sendDataJson(c, "/api/mobile/log", ent, new AndroidBackendResponse() {
						@Override
						public void onSuccess(int code, JSONObject obj) {
							logi("Successfully sent log to backend (code " + code + ", JSONObject " + obj + ")");
						}
						
						@Override
						public void onError(int httpCode, int backendCode, Exception e) {
							loge(MYLOG_TAG, "Couldn't send log to backend :", e);
							// The entry is cached only when the HTTP code is not 400 and the
							// backend code is not 101.
							if(httpCode != HttpURLConnection.HTTP_BAD_REQUEST && backendCode != 101) {
								cacheLogEntry(text, tag, level, t, ch);
							}
						}
					});
				} catch (JSONException e) {
					loge(MYLOG_TAG, "An error occurred while creating a JSONObject to send it to the backend: ", e);
			    } catch (UnsupportedEncodingException e) {
					loge(MYLOG_TAG, "An error occurred while trying to initialize a StringEntity to send it to the backend: ", e);
				}
			} else { // Device not logged in, send log as anonymous
				logToBackendAnonymous(text, level, ch, t, c);
			}
		}
	}
	
	private static void logToBackendAnonymous(final String text, final int level, final Channel ch, final Throwable t, Context c) {
		if(text == null || text.isEmpty()) return;
		
		// One frame deeper than logToBackend because this is called from it.
		final String tag = getCorrectTag(5);
		
		// The anonymous endpoint takes only SYSTEM entries; USER entries and context-less calls
		// are cached until a logged-in send is possible.
		if(c == null || ch != Channel.SYSTEM) {
			cacheLogEntry(text, tag, level, t, ch);
		} else {
			JSONArray ja = new JSONArray();
			try {
				JSONObject json = getLoggableJson(text, tag, level, ch, t);
				// Adds the device UUID so the backend can attribute the entry without a login.
				json.getJSONObject("extra").put("device_uuid", AndroidBackend.getInstance(c).getAndroidUser().getUUID());
				ja.put(json);
				
				StringEntity ent = new StringEntity(ja.toString(), "UTF-8");
				NetworkCommunication comm = new NetworkCommunication();
				comm.postJson(c, "/api/mobile-anon/log", ent, new Headers(), true, new HttpResponseHandler() {
					@Override
					public void onSuccess(int code, JSONObject obj) {
						logi("Successfully sent log to backend anonymously (code " + code + ", JSONObject " + obj + ")");
					}
					
					@Override
					public void onFailure(int code, Headers headers, JSONObject errorResponse, Throwable throwable) {
						loge(MYLOG_TAG, "Could not send log to backend anonymously (code = " + code + ", JSONObject = " + errorResponse + "): ", throwable);
						boolean cacheLog = true;
						
						// A 400 response, or a null error body, skips caching. Otherwise caching
						// is skipped only when error.code is 101. A missing or malformed error
						// object throws JSONException, which keeps cacheLog true.
						if(code != HttpURLConnection.HTTP_BAD_REQUEST && errorResponse != null) {
							try {
								if(errorResponse.getJSONObject("error") != null && errorResponse.getJSONObject("error").getInt("code") == 101) {
									cacheLog = false;
								}
							} catch(JSONException je) {
								loge(MYLOG_TAG, "Could not get backend code from JSONObject error response: ", je);
							}
						} else {
							cacheLog = false;
						}
						
						if(cacheLog)
							cacheLogEntry(text, tag, level, t, ch);
					}
				});
			} catch (JSONException e) {
				loge(MYLOG_TAG, "An error occurred while creating a JSONObject to send it to the backend anonymously: ", e);
		    } catch (UnsupportedEncodingException e) {
				loge(MYLOG_TAG, "An error occurred while trying to initialize a StringEntity to send it to the backend anonymously: ", e);
			}
		}
	}
	
	private static String getFullLogLevelName(int level) {
		// Maps Android levels 2 to 7 onto LOG_LEVELS. An out-of-range level such as 9 gives
		// "WRONG_LOGLEVEL(7)".
		return ((level - 2 >= 0 && level - 2 < LOG_LEVELS.length) ? LOG_LEVELS[level - 2] : "WRONG_LOGLEVEL(" + (level - 2) + ")");
	}
	
	/**
	 * Converts Android levels to the backend's numeric scale; any other value gives -1.
	 */
	private static int convertToBackendLevel(int level) {
		switch(level) {
		case Log.VERBOSE: return 50;
		case Log.DEBUG: return 100;
		case Log.INFO: return 200;
		case Log.WARN: return 300;
		case Log.ERROR: return 400;
		case Log.ASSERT: return 550;
		default: return -1;
		}
	}
	
	private static String getCorrectTag(int depth) {
		try {
			StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();
			// Uses the frame's source file name. A null name throws inside the try and falls back
			// to "gamr".
			String tag = stackTraceElements[depth].getFileName();
			return LOG_PREFIX + tag.substring(0, tag.length() - ".java".length());
		} catch(Exception e) {
			loge(MYLOG_TAG, "Could not find name of calling class: ", e);
			return "gamr";
		}
	}
	
	private static void cacheLogEntry(final String text, String tag, int level, Throwable t, Channel ch) {
		// Without a usable cache file (see the static block) the entry cannot be kept.
		if(logCache == null) return;
		FileWriter logWriter = null;
		
		// Replace possible multiline text with only a single line
		String s = text.replaceAll("\\n\\r|\\n|\\r", " ");
		
		try {
			logWriter = new FileWriter(logCache, true);
			logWriter.write(getLoggableJson(s, tag, level, ch, t) + "\n");
		} catch(IOException e) {
			loge(MYLOG_TAG, "An error occurred while writing log to file " + logCache.getAbsolutePath() + ". Aborting.", e);
			// As in the static block, the cache check must not change whether the log file is used.
			boolean tmpForbidFileLogging = forbidFileLogging;
			checkFile(logCache.getName(), false);
			forbidFileLogging = tmpForbidFileLogging;
		} catch(JSONException e) {
			loge(MYLOG_TAG, "An error occurred while creating a JSONObject for caching a log: ", e);
		} finally {
			if(logWriter != null) {
				try {
					logWriter.close();
				} catch (IOException e) {
					loge(MYLOG_TAG, "Could not close log cache writer: ", e);
				}
			}
		}
	}

	public static void sendCachedLogsToBackend(Context c) {
		NetworkCommunication networkCommunication = new NetworkCommunication();
		if(logCache != null && logCache.exists() && logCache.length() > 0) {
			if(networkCommunication.hasNetworkConnection(c)) {
				sendLogFileToBackend(logCache, c);
			}
		}
	}
	
	
	/**
	 * Builds {datetime, level_name, level, message, channel, context:{tag, stacktrace?},
	 * extra:{app_version}}, e.g. channel "system" for Channel.SYSTEM.
	 */
	private static synchronized JSONObject getLoggableJson(String text, String tag, int level, Channel ch, Throwable t) throws JSONException {
		JSONObject logObject = new JSONObject();
		JSONObject logContext = new JSONObject();
		JSONObject logExtra = new JSONObject();
		
		logObject.put("datetime", DATE_FORMAT.format(new Date()));
		logObject.put("level_name", getFullLogLevelName(level));
		logObject.put("level", convertToBackendLevel(level));
		logObject.put("message", text);
		logObject.put("channel", ch.name().toLowerCase(Locale.getDefault()));
		logContext.put("tag", tag);
		logExtra.put("app_version", ConfigConstants.APP_VERSION);
		
		// First try to get full stack trace
		if(t != null) {
			StringBuilder stacktrace = new StringBuilder();
			
			// Uses printStackTrace first so causes are included; the fallback covers only the
			// top-level frames.
			try {
				StringWriter sw = new StringWriter();
				t.printStackTrace(new PrintWriter(sw));
				stacktrace.append(sw);
			} catch(Exception e) {
				// Fallback: build the stack trace element by element
				stacktrace.append(t).append('\n');
				
				for(StackTraceElement ste : t.getStackTrace()) {
					stacktrace.append(ste).append('\n');
				}
			}
			
			logContext.put("stacktrace", stacktrace);
		}
		
		logObject.put("context", logContext);
		logObject.put("extra", logExtra);
		
		return logObject;
	}
	
	/**
	 * Ensures DIR/filename exists and is writable. It always sets forbidFileLogging to the result,
	 * so callers that check another file must save and restore it.
	 */
	private static void checkFile(String filename, boolean setFile) {
		// Initialize log file
		File file = new File(DIR, filename);
		boolean exists = false;
		boolean errorOccurred = false;
		if(file.exists()) {
			exists = true;
		} else {
			try {
				exists = file.createNewFile();
			} catch(IOException e) {
				loge("Log File Initialization", "Can't create file " + file.getAbsolutePath() + ". If you are using an emulator, make sure that you have enabled an SD-Card.", e);
				errorOccurred = true;
			}
			
			if(!exists) {
				loge("Log File Initialization", "Couldn't create file " + file.getAbsolutePath() + ". If you are using an emulator, make sure you have enabled an SD-Card.", null);
				errorOccurred = true;
			}
		}
		
		// Also false for a file that could not be created, so a missing file counts as an error
		// twice.
		if(!file.canWrite()) {
			loge("Log File Initialization", "Can't write to file " + file.getAbsolutePath() + ". Please check permission. If you are using an emulator, make sure you have enabled an SD-Card.", 
					new IOException("Can't write to file: permission denied."));
			errorOccurred = true;
		}
		
		if(!exists || errorOccurred) {
			forbidFileLogging = true;
		} else {
			if(setFile) {
				logFile = file;
			}
			forbidFileLogging = false;
		}
		
		// This runs even after a failure. It bypasses privLog, so a check after a failed write
		// does not write to the file again.
		logi("If you can read this message, the logfile \"" + file + "\" is set up correctly. I'm going to sleep now until the first log comes in...");
	}
	
	public static void loadConfig(Context c) {
		if(c != null && !configLoaded) {
			// Read only when a context is given and nothing was loaded yet. A non-numeric
			// configuration value makes Integer.parseInt throw a NumberFormatException.
			logLevel = Integer.parseInt(BackendConfiguration.getConfigurationValueForName(c, "log.level", String.valueOf(Log.DEBUG)));
			// Develop mode forces VERBOSE as the minimum, so every entry reaches logcat and the
			// file there.
			minimumLogLevel = ConfigConstants.DEVELOP_MODE ? Log.VERBOSE : Integer.parseInt(BackendConfiguration.getConfigurationValueForName(c, "log.level.minimum", String.valueOf(ConfigConstants.LOG_DEFAULT_MIN_LOG_LEVEL)));
			
			defaultLogToFile = Boolean.parseBoolean(BackendConfiguration.getConfigurationValueForName(c, "log.to.file", String.valueOf(true)));
			defaultLogToBackend = Boolean.parseBoolean(BackendConfiguration.getConfigurationValueForName(c, "log.to.backend", String.valueOf(false)));
			
			configLoaded = true;
		}
	}
	
	/**
	 * Resets the values and persists them at once if c is non-null; with a null c they are written
	 * on a later privLog call that has a context.
	 */
	public static void restoreDefaultConfig(Context c) {
		logLevel = Log.DEBUG;
		minimumLogLevel = ConfigConstants.LOG_DEFAULT_MIN_LOG_LEVEL;
		defaultLogToFile = true;
		defaultLogToBackend = false;
		storeConfig = true;
		storeConfig(c);
	}
	
	private static void storeConfig(Context c) {
		if(c != null && storeConfig) {
			SharedPreferencesHelper.setLogLevel(c, logLevel);
			SharedPreferencesHelper.setMinimumLogLevel(c, minimumLogLevel);
			SharedPreferencesHelper.setDefaultLogToFile(c, defaultLogToFile);
			SharedPreferencesHelper.setDefaultLogToBackend(c, defaultLogToBackend);
			storeConfig = false;
		}
	}
	
	/**
	 * These helpers write straight to logcat and only in develop mode. They never go through
	 * privLog, so MyLog can report its own errors without recursion.
	 */
	private static void loge(String tag, String text, Throwable t) {
		if(ConfigConstants.DEVELOP_MODE) {
			Log.e(tag, text, t);
		}
	}
	
	private static void loge(String text) {
		loge(MYLOG_TAG, text, null);
	}
	
	private static void logi(String text) {
		if(ConfigConstants.DEVELOP_MODE) {
			Log.i(MYLOG_TAG, text);
		}
	}
}
