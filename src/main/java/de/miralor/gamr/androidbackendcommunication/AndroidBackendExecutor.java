/*
 * Runs the app's backend calls for the single device user: account creation, device login,
 * Facebook and Google token login, registration, profile sync in both directions, password change,
 * bank account upload, GCM token upload, and generic JSON or binary requests. Each method starts a
 * fresh AndroidBackendTaskResult and checks the state flags of the shared AndroidUser (creation
 * done, logged in, registered). It then adds headers through AndroidBackendHelper and sends the
 * request with NetworkCommunication. The response handler's success callback updates the
 * AndroidUser, marks it with setSqlUpdateNeeded(true) for persistence, and fills the result the
 * method returns. The guards require createClient first, then loginClient for a bearer token,
 * before any call that needs a login.
 */
package de.miralor.gamr.androidbackendcommunication;

import android.content.Context;

import de.miralor.gamr.androidbackendcommunication.AndroidUser.Gender;
import de.miralor.gamr.androidbackendcommunication.AndroidUser.LoginMethod;
import de.miralor.gamr.databaseutils.DatabaseHelper;
import de.miralor.gamr.databaseutils.GamrUser;
import de.miralor.gamr.databaseutils.ImageEntity;
import de.miralor.gamr.databaseutils.StatusEntity;
import de.miralor.gamr.network.Headers;
import de.miralor.gamr.network.HttpResponseHandler;
import de.miralor.gamr.network.MultipartRequestParams;
import de.miralor.gamr.network.NetworkCommunication;
import de.miralor.gamr.network.RequestParams;
import de.miralor.gamr.network.StringEntity;
import de.miralor.gamr.utils.ConfigConstants;
import de.miralor.gamr.utils.MyLog;
import de.miralor.gamr.utils.backend.DataLoader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton bound to one AndroidUser; every method reads and mutates that same user
 * object, and several methods are synchronized on this instance.
 */
final class AndroidBackendExecutor {

	/**
	 * Shared user state; the anonymous response handlers below close over it and write tokens,
	 * dates, flags and profile data into it.
	 */
	private AndroidUser androidUser;
	private AndroidBackendHelper helper;
	/**
	 * Becomes true once getUserDataFromBackend has created or replaced a profile image row;
	 * nothing shown resets it, so it lasts for the lifetime of the singleton.
	 */
	private boolean profileImageExists = false;

	// #################### singelton management ###########################
	private static volatile AndroidBackendExecutor instance;

	private AndroidBackendExecutor(AndroidUser user) {
		androidUser = user;
		helper = new AndroidBackendHelper(androidUser);
	}

	/**
	 * The user argument is only used by the call that builds the instance; later calls return the
	 * existing executor with its first user and ignore the argument.
	 */
	protected static AndroidBackendExecutor getInstance(AndroidUser user) {
		if (instance == null) {
			synchronized (AndroidBackendExecutor.class) {
				// Checked again inside the lock so two threads racing past the first check do not
				// build two executors.
				if (instance == null) {
					instance = new AndroidBackendExecutor(user);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Creates the device account on the backend unless creation is already marked done, in which
	 * case no request is sent. The body is the JSON object {"user": loginParams, "campaign":
	 * campaignParams}. If building it fails, the result comes back with neither result text nor
	 * exception set. On success the handler chooses between two paths by the response's
	 * register_type.
	 */
	protected synchronized AndroidBackendTaskResult createClient(Context c) {
		AndroidBackendTaskResult androidbackendresult = new AndroidBackendTaskResult();
		if (androidUser.isCreationDone()) {
			// creation process is already done
			androidbackendresult.setResult("User already created");
		} else {
			// create client
			JSONObject loginParams, campaignParams, JSONObjectToSend;
			try {
				// login data
				loginParams = helper.getLoginParams(c);
				// campaign data
				campaignParams = helper.getCampaignParams(c);
				// merge the two JSONObjects
				JSONObjectToSend = new JSONObject();
				JSONObjectToSend.put("user", loginParams);
				JSONObjectToSend.put("campaign", campaignParams);
			} catch (JSONException e) {
				MyLog.error("Could not get login params or campaignParams or the combined json object: ", e);
				return androidbackendresult;
			}

			// build the string entity
			StringEntity entity;
			try {
				entity = new StringEntity(JSONObjectToSend.toString(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				MyLog.error("Could not build StringEntity from JSONObject: ", e);
				return androidbackendresult;
			}

			// use own headers
			Headers headers = new Headers();
			// Asks the backend for a JSON reply, which the JSON response handler parses into the
			// JSONObject passed to onSuccess.
			headers.put("Accept", "application/json");

			NetworkCommunication networkCommunication = new NetworkCommunication();
			try {
				networkCommunication.postJson(c, "/api/mobile-anon/user/create", entity, headers, false,
						new AndroidBackendJsonHttpResponseHandler(androidbackendresult, androidUser) {
							@Override
							public void onSuccess(int statusCode, JSONObject response) {
								try {
									// A register_type other than "unbound" means the backend
									// already knows this device as bound to a login method. The
									// user is then marked both created and registered locally,
									// instead of only created.
									if (response.has("register_type")
											&& !response.getString("register_type").equals("unbound")) {
										MyLog.debug("MIGRATION: Create Account on backend not needed anymore, set to created locally");
										androidUser.setCreateDate(new Date());
										androidUser.setRegisterDate(new Date());
										androidUser.setPassword(null);
										try {
											// Maps the backend type onto LoginMethod; any other
											// value leaves the locally stored login method
											// unchanged.
											switch (response.getString("register_type").toLowerCase()) {
												case "facebook":
													androidUser.setLoginMethod(LoginMethod.FACEBOOK);
													break;
												case "google":
													androidUser.setLoginMethod(LoginMethod.GOOGLE);
													break;
												case "email":
													androidUser.setLoginMethod(LoginMethod.EMAIL);
													break;
											}
											JSONObject device = response.getJSONObject("device");
											// Missing uuid or email fields overwrite the local
											// values with null rather than keeping them.
											androidUser.setUUID(device.has("uuid") ? device.getString("uuid") : null);
											androidUser.setEmail(device.has("email") ? device.getString("email") : null);
											androidUser.setSqlUpdateNeeded(true);
											androidbackendresult.setResult("Create Account done for: "
													+ androidUser.getUUID());
										} catch (JSONException e) {
											MyLog.error("MIGRATION:  Could not get data from json: ", e);
										}
									} else {
										MyLog.info("Create Account ok");
										JSONObject device = response.getJSONObject("device");
										// The GCM token is copied from the request that was sent
										// (loginParams), not from the response.
										androidUser.setGcmToken(loginParams.getJSONObject("device").getString(
												"gcmRegistrationId"));
										androidUser.setCreateDate(new Date());
										// getString throws if "uuid" is missing. The outer catch
										// only logs it, so the result carries no result text and
										// the user stays not created.
										androidUser.setUUID(device.getString("uuid"));
										androidUser.setSqlUpdateNeeded(true);
										androidbackendresult.setResult("Create Account done for: "
												+ androidUser.getUUID());
									}
								} catch (Exception e) {
									MyLog.error("An exception occurred while creating a new user: ", e);
								}
							}
						});
			} catch (Exception ex) {
				MyLog.error("An error occurred while creating an user: ", ex, c);
				androidbackendresult.setException(ex);
			}
		}
		return androidbackendresult;
	}

	/**
	 * Logs the device in unless a login already exists, in which case no request is sent. It posts
	 * the helper's login form params together with the app version header. On success the handler
	 * stores the returned bearer token and the login time, and those are what later authenticated
	 * calls use.
	 */
	protected synchronized AndroidBackendTaskResult loginClient(final Context c) {
		final AndroidBackendTaskResult androidbackendresult = new AndroidBackendTaskResult();
		if (androidUser.isLogin() == true) {
			androidbackendresult.setResult("User login still exists");
		} else {
			// LOGIN
			RequestParams params = new RequestParams();
			helper.setLoginParams(c, params);

			Headers headers = new Headers();
			// send app version with the login
			headers.put("MC-App-Version", String.valueOf(ConfigConstants.APP_VERSION));
			
			try {
				NetworkCommunication networkCommunication = new NetworkCommunication();
				networkCommunication.post(c, "/api/mobile-anon/auth/device", params, headers, false,
						new AndroidBackendJsonHttpResponseHandler(androidbackendresult, androidUser) {
							@Override
							public void onSuccess(int statusCode, JSONObject response) {
								try {
									androidUser.setBearerToken(response.getString("token"));
									androidUser.setLastLoginDate(new Date());
									androidUser.setSqlUpdateNeeded(true);
									androidbackendresult.setResult("User " + androidUser.getUUID()
											+ " did login and got Token: ");
									MyLog.debug("User did login successfully");
								} catch (Exception e) {
									MyLog.error("An error occurred while performing the login: ", e);
								}
							}
						});
			} catch (Exception ex) {
				MyLog.error("Error: Login Account", ex, c);
				androidbackendresult.setException(ex);
			}
		}

		return androidbackendresult;
	}

	/**
	 * Token login for FACEBOOK or GOOGLE only. A null or EMAIL method, or params without a "token"
	 * key, only logs a warning and returns an empty result. The caller's params are changed in
	 * place when the device UUID is added. On success the handler stores the password the backend
	 * returns.
	 */
	protected synchronized AndroidBackendTaskResult loginWithToken(final Context c, LoginMethod method,
			RequestParams params) {
		final AndroidBackendTaskResult androidbackendresult = new AndroidBackendTaskResult();

		if (method == null || method == LoginMethod.EMAIL) {
			MyLog.warn("Method loginWithToken is only available for login method FACEBOOK or GOOGLE!");
		} else {
			if (!params.has("token")) {
				MyLog.warn("RequestParams for loginWithToken do not have a key \"token\"!");
			} else {
				if (!params.has("uuid")) {
					// put the current device UUID into the params
					params.put("uuid", androidUser.getUUID());
				}
				// The UUID has already been put into params before this check, so the caller's
				// params are modified even when no request follows.
				if (androidUser.isLogin() == true) {
					MyLog.debug("User login still exists");
					androidbackendresult.setResult("User login still exists");
				} else {
					Headers headers = new Headers();
					// send app version with the login
					headers.add("MC-App-Version", String.valueOf(ConfigConstants.APP_VERSION));
					String url = null;
					// EMAIL and null were rejected above, so both accepted methods get their own
					// endpoint.
					switch (method) {
						case FACEBOOK:
							url = "/api/mobile-anon/auth/facebook";
							break;
						case GOOGLE:
							url = "/api/mobile-anon/auth/google";
							break;
						default:
							break;
					}
					try {
						NetworkCommunication networkCommunication = new NetworkCommunication();
						networkCommunication.post(c, url, params, headers, false,
								new AndroidBackendJsonHttpResponseHandler(androidbackendresult, androidUser) {
									@Override
									public void onSuccess(int statusCode, Headers headers, JSONObject response) {
										try {
											if (response.has("password")) {
												androidUser.setPassword(response.getString("password"));
											} else {
												MyLog.error("Login response does not contain password: " + response);
												androidbackendresult.setException(new AndroidBackendException(
														"Response does not contain password"));
											}
											androidUser.setSqlUpdateNeeded(true);
											androidbackendresult.setResult("User " + androidUser.getUUID()
													+ " did login and got Token: ");
											MyLog.debug("User did login successfully");
										} catch (Exception e) {
											MyLog.error("An error occurred while performing the login: ", e);
										}
									}
								});
					} catch (Exception ex) {
						MyLog.error("Error: Login Account", ex, c);
						androidbackendresult.setException(ex);
					}
				}
			}
		}

		return androidbackendresult;
	}

	
	
	
	
	/**
	 * Registers the logged-in device account, or re-sends registration data after the email or
	 * password changed. The checks run in order: null params returns an empty result; a user that
	 * isn't created gets a text result; a user already registered with no pending email or
	 * password change gets a text result; no login gives an exception. So a registered user with a
	 * changed email or password falls through to a new register request.
	 */
	protected AndroidBackendTaskResult registerClient(final Context c,final LoginMethod method, final RequestParams params) {
		
		MyLog.debug("do register");
		final AndroidBackendTaskResult androidbackendresult = new AndroidBackendTaskResult();
		
		

		if (params == null) {
			// no ui data send
		} else if (androidUser.isCreationDone() == false) {
			androidbackendresult.setResult("No User created...");
		} else if (androidUser.isRegistrationDone() == true && !androidUser.emailChanged() && !androidUser.passwordChanged()) {
			// registration process is already done
			androidbackendresult.setResult("User already registered");
		} else if (androidUser.isLogin() == false) {
			androidbackendresult.setException(new AndroidBackendException("User has no valid Login"));
		} else {
			// does not belong to password change, just to register
			if (params.has("androidId")) {
				// The androidId key is only meant for login params, so it is stripped before these
				// params go to a register endpoint.
				params.remove("androidId");
			}
			String url = null;
			try {
				// add different backend url tails depending on login method
				if (method != null) {
					// The URL tail follows the chosen method; with a null method the email
					// endpoint is used and the params are filled from the stored user.
					switch (method) {
						case FACEBOOK:
							url = "/api/mobile/user/register/facebook";
							break;
						case GOOGLE:
							url = "/api/mobile/user/register/google";
							break;
						case EMAIL:
							url = "/api/mobile/user/register/email";
							break;
						default:
							break;
					}
				} else {
					// TODO: refactor method to be able to do proper checks wether registering, changing the password or the data
					/* if user doesn't have a method but the email is available, register the email */
					url = "/api/mobile/user/register/email";
					String email = androidUser.getEmail();
					// Without an explicit method, email registration needs a stored email; null or
					// empty returns the still-empty result and sends nothing.
					if (email == null || email.isEmpty()) {
						MyLog.warn("registerClient() called without explicit login method and email is empty, so aborting.");
						return androidbackendresult;
					}
					else {
						params.put("email", email);
						params.put("password", androidUser.getPassword());
						// getGender() is dereferenced directly, so a null gender throws here, and
						// the catch below turns that into an AndroidBackendException on the
						// result.
						params.put("gender", androidUser.getGender().name().toLowerCase());
						params.put("dayOfBirth", androidUser.getDayOfBirthToString());
					}
				}
				// add authentication headers
				Headers headers = new Headers();
				helper.setAuthHeaders(headers);

				NetworkCommunication networkCommunication = new NetworkCommunication();
				networkCommunication.post(c, url, params, headers, false,
						new AndroidBackendJsonHttpResponseHandler(androidbackendresult, androidUser) {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						try {
							MyLog.debug("Register Account ok");
							if (method != null) {
								switch (method) {
									case FACEBOOK:
									case GOOGLE:
										// Social registration returns a generated password; a
										// missing field or JSON null leaves the stored password as
										// it was and is only logged.
										if (response != null && response.has("password") && !response.get("password").equals(JSONObject.NULL)) {
											androidUser.setPassword(response.getString("password"));
										} else {
											MyLog.error("JSONObject response null or not containing password: " + response, c);
										}
										break;
									default:
										break;
								}
							}
							androidUser.setRegisterDate(new Date());
							androidUser.setSqlUpdateNeeded(true);
							// Clearing both change flags stops the "already registered" check
							// above from sending another register request for the same change.
							androidUser.setEmailChanged(false);
							androidUser.setPasswordChanged(false);
							// do logout
							androidUser.setLastLoginDate(null);
							// Registration ends the session: last login date and bearer token are
							// cleared, so the next authenticated call must log in again, now
							// allowed with credentials.
							androidUser.setBearerToken("");
							androidUser.setLoginAllowedWithCredentials(true);
							StatusEntity.createRegister(c, method);
							MyLog.debug("did logout");
						} catch (Exception e) {
							MyLog.error("An error occurred while registering the account: ", e, c);
						}
					}
				});
			} catch (Exception ex) {
				MyLog.error("Error while registering client", ex, c);
				androidbackendresult.setException(new AndroidBackendException("Error: Register client", ex));
			}
		}
		return androidbackendresult;
	}


	/**
	 * Fetches the user profile and merges it into local state. Verified flag, gender, birthday,
	 * email, login method, affiliate hash and picture go into the AndroidUser and image table;
	 * level, units and nickname go into the local GamrUser row. Any exception in the handler
	 * aborts the rest of the merge. It is only logged there, so the returned result then holds
	 * neither data nor exception.
	 */
	protected AndroidBackendTaskResult getUserDataFromBackend(final Context c) {
		final AndroidBackendTaskResult androidbackendresult = new AndroidBackendTaskResult();
		try {
			RequestParams params = new RequestParams();

			Headers headers = new Headers();
			helper.setAuthHeaders(headers);

			NetworkCommunication networkCommunication = new NetworkCommunication();
			networkCommunication.get(c, "/api/mobile/user", params, headers, false,
					new AndroidBackendJsonHttpResponseHandler(androidbackendresult, androidUser) {

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					try {
						MyLog.debug("User data received");

						// Captured before the response overwrites it, so the step at the end can
						// tell a false-to-true change from a user who was verified already.
						boolean verifiedBefore = androidUser.getEmailVerified();

						// update user data
						if (response.has("verified")) {
							// The field's string form must be exactly "true"; any other value sets
							// the flag to false.
							androidUser.setEmailVerified(response.getString("verified").equals("true"));
						}
						// Only "male" and "female" change the gender; a missing, empty or other
						// value keeps the local one.
						if (response.has("gender") && !response.getString("gender").isEmpty()
								&& response.getString("gender").equals("male")) {
							androidUser.setGender(Gender.MALE);
						} else if (response.has("gender") && !response.getString("gender").isEmpty()
								&& response.getString("gender").equals("female")) {
							androidUser.setGender(Gender.FEMALE);
						}
						if (response.has("day_of_birth")) {
							SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY);
							// Expects the yyyy-MM-dd form, for example "1990-05-17"; a value that
							// doesn't parse throws and aborts the rest of the merge.
							androidUser.setDayOfBirth(format.parse(response.getString("day_of_birth")));
						}
						// set email if none is stored locally yet
						if (response.has("email")
								&& (androidUser.getEmail() == null || androidUser.getEmail().isEmpty())) {
							androidUser.setEmail(response.getString("email"));
						}
						if (response.has("register_type")) {
							switch (response.getString("register_type").toLowerCase()) {
								case "facebook":
									androidUser.setLoginMethod(LoginMethod.FACEBOOK);
									break;
								case "google":
									androidUser.setLoginMethod(LoginMethod.GOOGLE);
									break;
								case "email":
									androidUser.setLoginMethod(LoginMethod.EMAIL);
									break;
								// "unbound" clears the login method; other unknown types leave it
								// unchanged.
								case "unbound":
									androidUser.setLoginMethod(null);
									break;
							}
						}
						if (response.has("affiliate_hash")) {
							androidUser.setAffiliateHash(response.getString("affiliate_hash"));
						}

						// set Level, Units and Nickname in GamrUser
						GamrUser user = GamrUser.getLocalUser(c);
						// level, units and nickname are required: getInt or getString throws if
						// one is missing, so nothing after this is stored.
						user.setLevel(response.getInt("level"));
						user.setUnits(response.getInt("units"));
						user.setNickname(response.getString("nickname"));

						// image url can be null
						String profilePictureName = response.optString("image", null);
						if (profilePictureName != null && !profilePictureName.isEmpty()) {
							// Keeps only the file name after the last slash, for example
							// ".../profile/abc.jpg" becomes "abc.jpg"; without a slash,
							// lastIndexOf gives -1 and the whole string is kept.
							profilePictureName = profilePictureName.substring(profilePictureName.lastIndexOf('/') + 1);
							ImageEntity image = new ImageEntity();
							image.setFileName(profilePictureName);
							image.setProfilePicture(user);

							// this user already has a profile picture set, so check if this image is the one on the server, if not replace it
							if (user.getProfilePicture() != null) {
								// The equality test is ImageEntity's own; when it reports a
								// difference, the old file is deleted from storage and the row is
								// rewritten.
								if (!user.getProfilePicture().equals(image)) {
									// image changed, delete old one and replace by new one
									user.getProfilePicture().deleteOnStorage(c);
									// Reusing the old row id makes update overwrite the existing
									// image row instead of adding a second one.
									image.setId(user.getProfilePicture().getId());
									image.setUpdated(new Date());
									profileImageExists = true;
									DatabaseHelper.getHelper(c).getImageDao().update(image);
								}
							} else if (profileImageExists == false) {
								// the user has no profile picture set, so if there is none newly create a corresponding entity
								image.setCreated(new Date());
								DatabaseHelper.getHelper(c).getImageDao().createOrUpdate(image);
								profileImageExists = true;
							}
						}
						// update user
						DatabaseHelper.getHelper(c).getGamrUserDao().update(user);

						// finally, if the person has just verified their email, create a status entry for it
						if (verifiedBefore != androidUser.getEmailVerified() && androidUser.getEmailVerified()
								&&androidUser.getEmail()!=null
								&& !androidUser.getEmail().isEmpty()
								&&androidUser.getLoginMethod() == LoginMethod.EMAIL) {
							// A verification status entry is created only on a false-to-true
							// change, with a non-empty email and EMAIL as login method.
							StatusEntity.createVerified(c, androidUser.getEmail());
						}

						androidUser.setSqlUpdateNeeded(true);

					} catch (Exception e) {
						MyLog.error("An error occurred while getting user data form backend: ", e, c);
					}
				}
			});
		} catch (Exception ex) {
			MyLog.error("Error: Update Account", ex, c);
			androidbackendresult.setException(new AndroidBackendException("Error: Update Account", ex));
		}

		return androidbackendresult;
	}

	protected AndroidBackendTaskResult updateUserDataOnBackend(Context c) {
		// Sends the profile as plain form params, with no image part.
		return updateUserDataOnBackend(c, null);
	}

	/**
	 * Uploads the profile to the backend; requires a login. Nickname comes from the local
	 * GamrUser, and gender, birthday and name from the AndroidUser. A picture file switches the
	 * request to multipart and adds the multipart headers to the same headers object that later
	 * gets the auth headers.
	 */
	protected AndroidBackendTaskResult updateUserDataOnBackend(Context c, File profilePictureFile) {
		Headers headers = new Headers();

		final AndroidBackendTaskResult androidbackendresult = new AndroidBackendTaskResult();
		if (androidUser.isLogin() == false) {
			androidbackendresult.setException(new AndroidBackendException("User did not perform login"));
		} else {
			RequestParams params = new RequestParams();
			try {
				GamrUser user = GamrUser.getLocalUser(c);
				// This runs after getLocalUser; if loading the user throws SQLException, the
				// picture is not attached and plain params are sent.
				if (profilePictureFile != null) {
					// There is a profile picture specified, so switch to the MPRequestParams and add the file
					params = new MultipartRequestParams();
					((MultipartRequestParams) params).add("image", profilePictureFile);
					((MultipartRequestParams) params).addMultipartHeader(headers); // add multipart headers
				}
				if (user.getNickname() != null) {
					params.put("nickname", user.getNickname());
				}

			} catch (SQLException e) {
				MyLog.error("Could not get GamrUser from database: ", e);
			}

			// set gender, dayOfBirth and name if available
			if (androidUser.getGender() != null) {
				params.put("gender", androidUser.getGender().name().toLowerCase());
			}
			if (androidUser.getDayOfBirth() != null) {
				params.put("dayOfBirth", androidUser.getDayOfBirthToString());
			}
			if (androidUser.getName() != null) {
				// The AndroidUser name is written after the GamrUser nickname under the same key,
				// so when present it is the value sent.
				params.put("nickname", androidUser.getName());
			}

			try {
				// add authentication headers
				helper.setAuthHeaders(headers);

				NetworkCommunication networkCommunication = new NetworkCommunication();
				networkCommunication.post(c, "/api/mobile/user", params, headers, false,
						new AndroidBackendJsonHttpResponseHandler(androidbackendresult, androidUser) {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						androidUser.setSqlUpdateNeeded(true);
						androidbackendresult.setResult("User is successfully updated");
						MyLog.debug("User is successfully updated");
					}
				});
			} catch (Exception ex) {
				MyLog.error("Error: Update Account", ex, c);
				androidbackendresult.setException(new AndroidBackendException("Backend, Network CommunicationError",
						ex));
			}
		}
		return androidbackendresult;
	}

	/**
	 * Short-circuits when the user is already verified locally; otherwise it refreshes the profile
	 * through getUserDataFromBackend and then reads the local flag again.
	 */
	protected AndroidBackendTaskResult isEmailVerified(Context c) {
		AndroidBackendTaskResult returnData = new AndroidBackendTaskResult();
		if (androidUser.getEmailVerified()) {

			returnData.setResult("User already verified");
		} else {
			getUserDataFromBackend(c);
			if (androidUser.getEmailVerified() == false) {
				returnData.setException(new AndroidBackendException("User's Email Address not verified"));
			}
			// The result text is set in both cases, so the exception set just above is what tells
			// an unverified address apart.
			returnData.setResult("User is verified");
		}

		return returnData;

	}

	/**
	 * Posts the caller's params unchanged to the password endpoint; requires a login. On success
	 * it clears the pending password-change flag, so registerClient no longer sees a change, and
	 * it passes the status code and JSON response back on the result.
	 */
	protected AndroidBackendTaskResult changeBackendPassword(Context c, RequestParams params) {
		final AndroidBackendTaskResult androidbackendresult = new AndroidBackendTaskResult();
		if (androidUser.isLogin() == false) {
			androidbackendresult.setException(new AndroidBackendException("User did not perform login"));
		} else {
			try {
				Headers headers = new Headers();
				helper.setAuthHeaders(headers);
				NetworkCommunication networkCommunication = new NetworkCommunication();
				networkCommunication.post(c, "/api/mobile/user/password", params, headers, false,
						new AndroidBackendJsonHttpResponseHandler(androidbackendresult, androidUser) {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						androidUser.setSqlUpdateNeeded(true);
						// set flag false, because password was send to backend
						androidUser.setPasswordChanged(false);
						androidbackendresult.setStatusCode(statusCode);
						androidbackendresult.setData(response);
						MyLog.debug("Password successfully sent");
					}
				});
			} catch (Exception ex) {
				MyLog.error("Error: change password", ex, c);
				androidbackendresult.setException(new AndroidBackendException("Could not send new password to backend.", ex));
			}
		}
		return androidbackendresult;
	}

	/**
	 * Sends account number, bank code and the user's name as owner. It requires creation,
	 * registration and a login, checked in that order. A successful response only marks the user
	 * for persistence; no result text is set.
	 */
	protected AndroidBackendTaskResult setAndroidUserBankAccount(final Context c) {
		final AndroidBackendTaskResult androidbackendresult = new AndroidBackendTaskResult();
		if (androidUser.isCreationDone() == false) {
			androidbackendresult.setResult("No User created...");
		} else if (androidUser.isRegistrationDone() == false) {
			androidbackendresult.setResult("User already registered");
		} else if (androidUser.isLogin() == false) {
			androidbackendresult.setException(new AndroidBackendException("User has no valid Login"));
		} else {
			RequestParams params = new RequestParams();
			params.put("accountNumber", androidUser.getAccountNumber());
			params.put("bankCode", androidUser.getBankCode());
			params.put("owner", androidUser.getName());
			try {
				Headers headers = new Headers();
				helper.setAuthHeaders(headers);

				NetworkCommunication networkCommunication = new NetworkCommunication();
				networkCommunication.post(c, "/api/mobile/user/bankaccount", params, headers, false,
						new AndroidBackendJsonHttpResponseHandler(androidbackendresult, androidUser) {

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						try {
							MyLog.debug("Safe Bank Account Data ok");
							androidUser.setSqlUpdateNeeded(true);
						} catch (Exception e) {
							MyLog.error("An error occurred while registering the account: ", e, c);
						}
					}
				});
			} catch (Exception ex) {
				MyLog.error("Error: Safe Bankaccount", ex, c);
				androidbackendresult.setException(new AndroidBackendException("Error: Safe BankAccount", ex));
			}
		}
		return androidbackendresult;
	}

	/**
	 * Generic authenticated GET on the given backend path, without query params. MC-PA-Version
	 * carries the data version held locally, and the last communication date is refreshed before
	 * sending. The three overrides store a JSON array, a JSON object, or only the status code, so
	 * callers check which kind of data the result carries.
	 */
	protected AndroidBackendTaskResult getData(Context c, String backendModul) {
		final AndroidBackendTaskResult androidbackendresult = new AndroidBackendTaskResult();
		if (androidUser.isLogin() == false) {
			androidbackendresult.setException(new AndroidBackendException("User did not perform login"));
		} else {
			try {

				Headers headers = new Headers();
				helper.setAuthHeaders(headers);
				// add header to check of data has changed
				headers.put("MC-PA-Version", DataLoader.getLoader().getCurrentDataVersion(c));

				// Update last time of communication
				helper.setLastCommunicationDateIfNeeded();

				NetworkCommunication networkCommunication = new NetworkCommunication();
				networkCommunication.get(c, backendModul, null, headers, false,
						new AndroidBackendJsonHttpResponseHandler(androidbackendresult, androidUser) {
					@Override
					public void onSuccess(int statusCode, JSONArray jsonArray) {
						androidbackendresult.setStatusCode(statusCode);
						androidbackendresult.setData(jsonArray);
					}

					@Override
					public void onSuccess(int statusCode, JSONObject jsonObject) {
						androidbackendresult.setStatusCode(statusCode);
						androidbackendresult.setData(jsonObject);
					}

					@Override
					public void onSuccess(int statusCode) {
						androidbackendresult.setStatusCode(statusCode);
					}
				});
			} catch (Exception ex) {
				MyLog.error("error getDataTask", ex, c);
				androidbackendresult.setException(ex);
			}
		}

		return androidbackendresult;
	}

	/**
	 * Authenticated GET for binary content. It uses a plain HttpResponseHandler rather than the
	 * JSON handler, so failures are handled in the two onFailure overrides here. The request
	 * handle returned by get is kept on the result.
	 */
	protected AndroidBackendTaskResult getBinary(Context c, String backendModul, RequestParams params) {
		final AndroidBackendTaskResult androidbackendresult = new AndroidBackendTaskResult();
		if (androidUser.isLogin() == false) {
			androidbackendresult.setException(new AndroidBackendException("User did not perform login"));
		} else {
			try {

				Headers headers = new Headers();
				helper.setAuthHeaders(headers);
				// add header to check of data has changed
				headers.put("MC-PA-Version", DataLoader.getLoader().getCurrentDataVersion(c));

				// Update last time of communication
				helper.setLastCommunicationDateIfNeeded();

				NetworkCommunication networkCommunication = new NetworkCommunication();
				androidbackendresult.setRequestHandle(networkCommunication.get(c, backendModul, params, headers, false,
						new HttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Headers headers, JSONObject errorResponse) {
						// A 401 is treated as an expired token: the local session is cleared (last
						// login date and bearer token) and persisted, so the next login check
						// fails and a new login is needed.
						if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
							// is it a token problem?
							MyLog.warn("Token not valid, do logout");
							// do Logout
							androidUser.setLastLoginDate(null);
							androidUser.setBearerToken("");
							androidUser.setSqlUpdateNeeded(true);
							androidbackendresult.setException(new AndroidBackendException("Token not valid"));
						} else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
							// not found
							MyLog.warn("Requested Url not Found");
							androidbackendresult.setException(new AndroidBackendException("Requested Url not Found"));
						} else {
							// unknown response code
							MyLog.warn("Got failure (code " + statusCode + "): ");
							// Any other status puts the error body text into the exception
							// message.
							androidbackendresult.setException(new AndroidBackendException("good failure:"
									+ errorResponse.toString()));
						}
					};

					@Override
					public void onFailure(int statusCode, Headers headers, byte[] errorResponse, Throwable throwable) {
						// Same mapping as the JSON failure above, for raw byte error bodies; the
						// throwable is kept as the exception's cause.
						if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
							// is it a token problem?
							MyLog.warn("Token not valid, do logout");
							// do Logout
							androidUser.setLastLoginDate(null);
							androidUser.setBearerToken("");
							androidUser.setSqlUpdateNeeded(true);
							androidbackendresult.setException(new AndroidBackendException("Token not valid", throwable));
						} else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
							// not found
							MyLog.warn("Requested Url not Found");
							androidbackendresult.setException(new AndroidBackendException("Requested Url not Found", throwable));
						} else {
							// unknown response code
							MyLog.warn("Got failure (code " + statusCode + "): ", throwable);
							androidbackendresult.setException(new AndroidBackendException("good failure:", throwable));
						}
					}
					@Override
					public void onSuccess(int statusCode, byte[] binaryData) {
						androidbackendresult.setStatusCode(statusCode);
						androidbackendresult.setData(binaryData);
					}
				}));
			} catch (Exception ex) {
				MyLog.error("error getDataTask", ex, c);
				androidbackendresult.setException(ex);
			}
		}

		return androidbackendresult;
	}

	/**
	 * Authenticated POST of form params to the given path, refreshing the last communication date
	 * first. The overrides store a JSON array, a JSON object, or a plain string body; the string
	 * is kept as bytes in the platform default charset.
	 */
	protected AndroidBackendTaskResult sendData(Context c, String backendModul, RequestParams params) {

		final AndroidBackendTaskResult androidbackendresult = new AndroidBackendTaskResult();
		if (androidUser.isLogin() == false) {
			androidbackendresult.setException(new AndroidBackendException("User did not perform login"));
		} else {
			try {
				Headers headers = new Headers();
				helper.setAuthHeaders(headers);

				// Update last time of communication
				helper.setLastCommunicationDateIfNeeded();

				NetworkCommunication networkCommunication = new NetworkCommunication();
				networkCommunication.post(c, backendModul, params, headers, false,
						new AndroidBackendJsonHttpResponseHandler(androidbackendresult, androidUser) {
					@Override
					public void onSuccess(int statusCode, JSONArray response) {
						androidbackendresult.setStatusCode(statusCode);
						androidbackendresult.setData(response);
					}

					@Override
					public void onSuccess(int statusCode, JSONObject obj) {
						androidbackendresult.setStatusCode(statusCode);
						androidbackendresult.setData(obj);
					}

					@Override
					public void onSuccess(int code, String string) {
						// bind to result as "Status Code",Response
						androidbackendresult.setStatusCode(code);
						// A null string body leaves only the status code on the result.
						if (string != null) {
							androidbackendresult.setData(string.getBytes());
						}
					}
				});
			} catch (Exception ex) {
				MyLog.error("Error sendDataTask", ex, c);
				androidbackendresult.setException(new AndroidBackendException("Error senddataTask", ex));
			}
		}
		return androidbackendresult;
	}

	/**
	 * Authenticated POST of a prepared JSON body. A null headers argument is replaced by a fresh
	 * object; otherwise the auth headers are added to the caller's own Headers instance.
	 */
	protected AndroidBackendTaskResult sendDataJson(Context c, String backendModul, StringEntity params, Headers headers) {
		final AndroidBackendTaskResult androidbackendresult = new AndroidBackendTaskResult();
		if (androidUser.isLogin() == false) {
			androidbackendresult.setException(new AndroidBackendException("User did not perform login"));
		} else {
			try {
				if (headers == null) {
					headers = new Headers();
				}

				helper.setAuthHeaders(headers);

				// Update last time of communication
				helper.setLastCommunicationDateIfNeeded();

				NetworkCommunication networkCommunication = new NetworkCommunication();
				networkCommunication.postJson(c, backendModul, params, headers, false,
						new AndroidBackendJsonHttpResponseHandler(androidbackendresult, androidUser) {

					@Override
					public void onSuccess(int statusCode, JSONArray response) {
						androidbackendresult.setStatusCode(statusCode);
						androidbackendresult.setData(response);
					}

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						androidbackendresult.setStatusCode(statusCode);
						androidbackendresult.setData(response);
					}
				});
			} catch (Exception ex) {
				MyLog.error("error sendDataJsonTask", ex, c);
				androidbackendresult.setException(new AndroidBackendException("Error sendDataTaskJson", ex));
			}
		}
		return androidbackendresult;
	}

	/**
	 * Counts consecutive failures to fetch the GCM token; it goes back to 0 only after a
	 * successful fetch.
	 */
	private int	gcmProblemsRetry	= 0;
	/**
	 * Limit of failed fetches. After failures at counts 0, 1 and 2 the counter reaches 3, and from
	 * then on no fetch is tried: NO_GCM_REGID is sent instead for the rest of the singleton's
	 * lifetime.
	 */
	private int	gcmProblemsMax		= 3;

	/**
	 * Sends the device's GCM registration id to the backend; requires creation and a login. The
	 * local copy of the token is only updated after the backend accepts it.
	 */
	protected synchronized AndroidBackendTaskResult sendGCMToken(final Context c) {
		final AndroidBackendTaskResult androidbackendresult = new AndroidBackendTaskResult();
		if (androidUser.isCreationDone() == false) {
			androidbackendresult.setResult("No User created...");
		} else if (androidUser.isLogin() == false) {
			androidbackendresult.setException(new AndroidBackendException("User has no valid Login"));
		} else {
			final RequestParams params = new RequestParams();

			String regId;
			if (gcmProblemsRetry < gcmProblemsMax) {
				try {
					regId = helper.getGcmToken(c);
					gcmProblemsRetry = 0;
				} catch (Exception e) {
					// gcm ID could not be fetched, count the retry
					MyLog.verbose("error while getting gcm ID (Retry " + gcmProblemsRetry + "):");
					regId = AndroidUser.NO_GCM_REGID;
					gcmProblemsRetry++;
				}
			} else {
				// too many retries, give up fetching the gcm ID
				regId = AndroidUser.NO_GCM_REGID;
			}
			// A token equal to the literal key name counts as not yet available, so nothing is
			// sent and only a text result is returned.
			if (regId.equals("gcmRegistrationId")) {
				MyLog.verbose("not yet found gcm ID, so do not try to resend");
				androidbackendresult.setResult("not yet found gcm ID, so do not try to resend");
			} else {
				params.put("gcmRegistrationId", regId);
				Headers headers = new Headers();
				try {
					// A failure here is only logged; the request below is still sent, without auth
					// headers.
					helper.setAuthHeaders(headers);
				} catch (AndroidBackendException e1) {
					MyLog.error("Could not set auth headers: ", e1);
				}

				NetworkCommunication networkCommunication = new NetworkCommunication();
				networkCommunication.post(c, "/api/mobile/user/device/gcm", params, headers, false,
						new AndroidBackendJsonHttpResponseHandler(androidbackendresult, androidUser) {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						// The token is read back from the params that were actually sent, so the
						// local value matches what the backend stored.
						androidUser.setGcmToken(params.get("gcmRegistrationId"));
						androidUser.setSqlUpdateNeeded(true);
						androidbackendresult.setResult("New GCM Id Successfully Sent");
						MyLog.debug("User did send GCM Id successfully");
					}
				});
			}
		}
		return androidbackendresult;
	}

}
