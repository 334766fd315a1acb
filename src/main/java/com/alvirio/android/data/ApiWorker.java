/*
 * Wraps every call the app makes to the server's JSON endpoints. Each public method builds a
 * parameter map, sends it through HttpUtil to a URL made of a protocol, a server name and a fixed
 * path, and parses the body with json-simple into a boolean, a string or a wall or search object.
 * The only instance state is the session cookie: doLogin extracts it from the login response, and
 * the second constructor stores it so later calls can hand it to HttpUtil. Login, registration and
 * the availability checks build HttpUtil without a cookie, while wall, friend, ving and
 * notification calls use the stored one. Network errors are logged and never thrown, so failure
 * shows up as false, null or a fixed string, and the static helpers build picture and thumbnail
 * URLs without any request.
 */
package com.alvirio.android.data;

import android.util.Log;

import com.alvirio.android.util.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Every method creates its own HttpUtil, so nothing is carried from one call to the next except
 * sessionCookie.
 */
public class ApiWorker
{

   private static final String TAG = "ApiWorker";
   /**
    * Read once when the class loads, so the alvirio.picture.protocol property must be set before
    * ApiWorker is first used to have any effect. It prefixes only the picture and thumbnail URLs
    * built by the static helpers, and its default is plain http.
    */
   private static final String PROTOCOL = System.getProperty("alvirio.picture.protocol", "http://");
   /**
    * Prefixes every API request URL. Its default is https while PROTOCOL's is http, so API calls
    * and picture URLs can use different schemes.
    */
   private static final String SECURE_PROTOCOL = System.getProperty("alvirio.api.protocol", "https://");
   /**
    * Host shared by all API URLs. A full URL is SECURE_PROTOCOL + SERVER + path with no slash
    * added in between, so every path constant must begin with one.
    */
   private static final String SERVER = System.getProperty("alvirio.api.server", "www.clipshare.example");
   private static final String LOGIN_URL = "/json/login.php";
   private static final String FORGOT_PASSWORD_URL = "/json/forgotpassword.php";
   private static final String CREATE_ACCOUNT_URL = "/json/register.php";
   private static final String CONFIRM_USER_URL = "/json/confirmuser.php";
   /**
    * Prefix matched against each Set-Cookie value in doLogin; only a cookie value starting with it
    * becomes the session cookie.
    */
   private static final String SESSION_COOKIE_NAME = "VMSessId";
   /**
    * Host for profile pictures; getUserPicUrl joins it to the file name with a slash.
    */
   private static final String PROFILE_PIC_SERVER = System.getProperty("alvirio.profile.pic.server", "profilethumbs.clipshare.example");
   private static final String THUMBNAIL_SERVER = System.getProperty("alvirio.thumbnail.server", "thumbs.clipshare.example");
   private static final String WALL_URL = "/json/wall.php";
   private static final String PUBLICWALL_URL = "/json/public.php";
   /**
    * SEARCH_FRIEND_URL, CONFIRM_FRIEND_URL, REMOVE_FRIEND_URL, ADD_FRIEND_URL and
    * REJECT_FRIEND_URL all hold the same path. The request only differs by the MM_insert value
    * each method puts in its parameters.
    */
   private static final String SEARCH_FRIEND_URL = "/json/managefriends.php";
   private static final String ADD_VING_URL = "/json/vingadd.php";
   private static final String CONFIRM_FRIEND_URL = "/json/managefriends.php";
   private static final String REMOVE_FRIEND_URL = "/json/managefriends.php";
   private static final String ADD_FRIEND_URL = "/json/managefriends.php";
   private static final String REJECT_FRIEND_URL = "/json/managefriends.php";
   /**
    * ADD_FACEBOOK_URL and UPDATE_FACEBOOK_URL share one path too; SendFacebookFriendID and
    * updateFacebookID differ only in MM_insert and the parameter name.
    */
   private static final String ADD_FACEBOOK_URL = "/json/facebook.php";
   private static final String UPDATE_FACEBOOK_URL = "/json/facebook.php";
   private static final String DELETE_VING_URL = "/json/deleteving.php";
   private static final String SUBSCRIBE_VING_URL = "/json/subscribeving.php";
   /**
    * Used for registering, unregistering and updating notification settings alike; the MM_insert
    * value chooses the action.
    */
   private static final String GCM_REGISTER_URL = "/json/gcmregister.php";
   /**
    * The format pattern %1d prints the integer with a minimum width of one, so there is no
    * padding: ID 42 becomes /json/vings.php/42. getVingBackInformation appends /1 to that same
    * result.
    */
   private static final String FORMAT_VING_VIDEO_URL = "/json/vings.php/%1d";
   /**
    * Cookie string handed to every HttpUtil built for calls that need a logged-in user. It stays
    * null after the no-argument constructor, and no method in this class assigns it afterwards.
    */
   private String sessionCookie;

   /**
    * Leaves sessionCookie null. That suffices for login, password reset, registration and the
    * availability checks, because those build HttpUtil without a cookie; the wall, friend and ving
    * calls would pass null.
    */
   public ApiWorker()
   {
   }

   /**
    * Keeps the cookie in whatever form the caller passes. doLogin yields it as a single name=value
    * pair, for example VMSessId=abc.
    */
   public ApiWorker(String cookie)
   {
      sessionCookie = cookie;
   }

   /**
    * After the user has entered a username and password, pass those to the server and see if it
    * responds positively.
    *
    * @param username
    * @param password
    * @return A LoginResponse with the server's success flag, password hash and session cookie. A
    *         LoginResponse with success = false if the response from the server is not what is
    *         expected.
    */
   public LoginResponse doUserLogin(String username, String password)
   {
      // Sends the password as typed, with loginstatus set to "true".
      return doLogin(username, password, true);
   }

   /**
    * Sends hashedPassword in the same password parameter, with loginstatus "false" instead of
    * "true". That flag is the only difference the server sees between the two kinds of login.
    */
   public LoginResponse doAutoLogin(String username, String hashedPassword)
   {
      return doLogin(username, hashedPassword, false);
   }

   /**
    * Runs without a session cookie, since none exists yet. If the request throws, the body is
    * blank or it does not parse, the result has success false and a null hash and cookie.
    * Otherwise success and hash are copied from the JSON and the cookie is taken from the response
    * headers.
    */
   private LoginResponse doLogin(String username, String password, boolean userLogin)
   {

      Map<String, String> loginParams = new HashMap<String, String>();
      loginParams.put("email", username);
      // String.valueOf renders the flag as the text "true" or "false".
      loginParams.put("loginstatus", String.valueOf(userLogin));
      loginParams.put("password", password);

      HttpUtil http = new HttpUtil();
      String loginURL = SECURE_PROTOCOL + SERVER + LOGIN_URL;
      HttpUtil.HttpResponse response = null;

      try
      {
         // An IOException leaves response null, and the check below turns that into a failed
         // LoginResponse instead of propagating the error.
         response = http.getResponse(loginURL, loginParams);
      } catch (IOException e)
      {
         Log.e(TAG, "Login Failed", e);
      }

      // Every branch below assigns this, so doLogin never returns null.
      LoginResponse returnRes = null;
      JSONObject loginResponse = null;

      if (response == null || StringUtils.isBlank(response.body))
      {
         returnRes = new LoginResponse(false, null, null);
      } else
      {

         if (StringUtils.isNotBlank(response.body))
         {
            // json-simple's JSONValue.parse returns null for text it cannot parse, which the next
            // branch reports as a failed login.
            loginResponse = (JSONObject) JSONValue.parse(response.body);
         }

         if (loginResponse == null)
         {
            Log.e(TAG, "No response or cannot parse JSON Upload");
            returnRes = new LoginResponse(false, null, null);
         } else
         {
            Log.d(TAG, "loginResponse success = " + loginResponse.get("success"));
            // The success value must be a JSON boolean for this cast. The hash is read as text and
            // is null when the key is absent.
            boolean success = (Boolean) loginResponse.get("success");
            String hash = (String) loginResponse.get("hash");
            // Starts empty rather than null, so a login whose headers carry no matching cookie
            // still yields a non-null, empty cookie.
            String sessionCookie = "";
            List<String> cookies = null;
            Map<String, List<String>> headers = response.headers;
            // HTTP header names are case-insensitive, so keys are compared ignoring case. The
            // first key matching set-cookie supplies the whole cookie list, and the search stops
            // there.
            for (String key : headers.keySet())
            {
               if (StringUtils.equalsIgnoreCase(key, "set-cookie"))
               {
                  cookies = headers.get(key);
                  break;
               }
            }

            if (cookies != null)
            {
               // Every value is checked and the loop never breaks, so when several values start
               // with SESSION_COOKIE_NAME the last one wins.
               for (String val : cookies)
               {
                  if (StringUtils.startsWith(val, SESSION_COOKIE_NAME))
                  {
                     // Keeps only the name=value pair and drops the attributes: "VMSessId=abc;
                     // path=/" becomes "VMSessId=abc". A value without any semicolon is kept
                     // whole.
                     sessionCookie = StringUtils.substringBefore(val, ";");
                  }
               }
            }

            returnRes = new LoginResponse(success, hash, sessionCookie);
         }
      }

      return returnRes;

   }

   /**
    * Sends the address as emailaddress with MM_insert forgotpassword and no cookie. It returns the
    * server's success flag, or false when the request throws, the body is blank or the body does
    * not parse.
    */
   public boolean requestPasswordReset(String username)
   {

      Map<String, String> params = new HashMap<String, String>();
      params.put("MM_insert", "forgotpassword");
      params.put("emailaddress", username);

      HttpUtil http = new HttpUtil();
      String passwordURL = SECURE_PROTOCOL + SERVER + FORGOT_PASSWORD_URL;
      String body = "";
      boolean returnRes = false;

      try
      {
         // On an IOException the body stays "", so the isNotBlank check skips parsing and the
         // method returns false.
         body = http.getResponseBody(passwordURL, params);
      } catch (IOException e)
      {
         Log.e(TAG, "Unable to check username", e);
      }

      JSONObject getEmailResponse = null;

      if (StringUtils.isNotBlank(body))
      {
         getEmailResponse = (JSONObject) JSONValue.parse(body);
      }

      if (getEmailResponse == null)
      {
         Log.e(TAG, "No response or cannot parse JSON Password Reset");
      } else
      {

         // The cast requires success to be a JSON boolean.
         returnRes = (Boolean) getEmailResponse.get("success");

      }

      return returnRes;

   }

   /**
    * Registers a new user without a session cookie. The multipart overload carrying f as
    * uploadedfile is used only when f is not null; with a null f the plain parameter overload is
    * called instead.
    */
   public String createAccount(String username, String email, String password, File f)
   {

      Map<String, String> accountParams = new HashMap<String, String>();
      accountParams.put("MM_insert", "newuser");
      accountParams.put("username", username);
      accountParams.put("email", email);
      accountParams.put("password", password);

      Map<String, File> files = new HashMap<String, File>();
      // The map is filled even when f is null, but it is only passed on in the f != null branch.
      files.put("uploadedfile", f);

      HttpUtil http = new HttpUtil();
      String accountUrl = SECURE_PROTOCOL + SERVER + CREATE_ACCOUNT_URL;
      HttpUtil.HttpResponse response = null;

      if (f == null)
      {
         try
         {
            response = http.getResponse(accountUrl, accountParams);
         } catch (IOException e)
         {
            Log.e(TAG, "Update account error", e);
         }
      } else
      {
         try
         {
            response = http.getResponse(accountUrl, accountParams, files);
         } catch (IOException e)
         {
            Log.e(TAG, "Update account error", e);
         }
      }

      JSONObject getServerResponse = null;
      String returnRes = null;
      if (response != null && StringUtils.isNotBlank(response.body))
      {
         getServerResponse = (JSONObject) JSONValue.parse(response.body);
      }

      if (getServerResponse == null)
      {
         Log.e(TAG, "No response or cannot parse JSON Create Account");
         // Failure is reported as the text "false" rather than null, so the result is always a
         // string.
         returnRes = "false";
      } else
      {
         // Here success is read as a String, while the login and check methods read it as a
         // Boolean.
         returnRes = (String) getServerResponse.get("success");
      }
      return returnRes;
   }

   /**
    * Posts to the same path as createAccount, but with MM_insert updateprofile and the stored
    * session cookie, so it needs an ApiWorker built with a cookie. Username and email are always
    * sent; the file follows the same null rule as in createAccount.
    */
   public String updateAccount(String username, String email, String password, File f)
   {

      Map<String, String> updateAccountParams = new HashMap<String, String>();
      updateAccountParams.put("MM_insert", "updateprofile");
      updateAccountParams.put("email", email);

      // Only send a password when a new one was entered
      if (password.length() > 0)
      {
         // An empty password string leaves this parameter out of the request altogether.
         updateAccountParams.put("password", password);
      }

      Map<String, File> files = new HashMap<String, File>();
      files.put("uploadedfile", f);

      updateAccountParams.put("username", username);

      HttpUtil http = new HttpUtil(sessionCookie);
      String updateAccountUrl = SECURE_PROTOCOL + SERVER + CREATE_ACCOUNT_URL;
      HttpUtil.HttpResponse response = null;

      if (f == null)
      {
         try
         {
            response = http.getResponse(updateAccountUrl, updateAccountParams);
         } catch (IOException e)
         {
            Log.e(TAG, "Update account error", e);
         }
      } else
      {
         try
         {
            response = http.getResponse(updateAccountUrl, updateAccountParams, files);
         } catch (IOException e)
         {
            Log.e(TAG, "Update account error", e);
         }
      }

      Log.d(TAG, "response = " + response);

      JSONObject getServerResponse = null;
      String returnRes = null;
      if (response != null && StringUtils.isNotBlank(response.body))
      {
         getServerResponse = (JSONObject) JSONValue.parse(response.body);
      }

      if (getServerResponse == null)
      {
         Log.e(TAG, "No response or cannot parse JSON Username Confirm");
         // Failure here is "loginFailed", not the "false" that createAccount returns, so the two
         // methods' results must be checked against different strings.
         returnRes = "loginFailed";
      } else
      {
         returnRes = (String) getServerResponse.get("success");
      }
      return returnRes;

   }

   /**
    * Sends the address as emailcheck with MM_insert checkemail and no cookie. It returns the
    * server's success flag, and false for any network or parse failure, so a failed request cannot
    * be told apart from a negative answer.
    */
   public boolean confirmEmail(String email)
   {

      Map<String, String> emailParams = new HashMap<String, String>();
      emailParams.put("MM_insert", "checkemail");
      emailParams.put("emailcheck", email);

      HttpUtil http = new HttpUtil();
      String emailCheckURL = SECURE_PROTOCOL + SERVER + CONFIRM_USER_URL;
      String body = "";
      boolean returnRes = false;

      try
      {
         body = http.getResponseBody(emailCheckURL, emailParams);
      } catch (IOException e)
      {
         Log.e(TAG, "Unable to check username", e);
      }

      JSONObject getEmailResponse = null;

      if (StringUtils.isNotBlank(body))
      {
         getEmailResponse = (JSONObject) JSONValue.parse(body);
      }

      if (getEmailResponse == null)
      {
         Log.e(TAG, "No response or cannot parse JSON Email Confirm");
      } else
      {

         returnRes = (Boolean) getEmailResponse.get("success");

      }

      return returnRes;

   }

   /**
    * Shares CONFIRM_USER_URL with confirmEmail; the MM_insert value checkusername and the
    * usernamecheck parameter alone select this check. Its failure handling is the same: false for
    * anything but a parsed answer.
    */
   public boolean confirmUsername(String username)
   {

      Map<String, String> usernameParams = new HashMap<String, String>();
      usernameParams.put("MM_insert", "checkusername");
      usernameParams.put("usernamecheck", username);

      HttpUtil http = new HttpUtil();
      String usernameCheckURL = SECURE_PROTOCOL + SERVER + CONFIRM_USER_URL;
      String body = "";
      boolean returnRes = false;

      try
      {
         body = http.getResponseBody(usernameCheckURL, usernameParams);
      } catch (IOException e)
      {
         Log.e(TAG, "Unable to check username", e);
      }

      JSONObject getUsernameResponse = null;

      if (StringUtils.isNotBlank(body))
      {
         getUsernameResponse = (JSONObject) JSONValue.parse(body);
      }

      if (getUsernameResponse == null)
      {
         Log.e(TAG, "No response or cannot parse JSON Username Confirm");
      } else
      {

         returnRes = (Boolean) getUsernameResponse.get("success");

      }

      return returnRes;

   }

   /**
    * Loads the logged-in user's wall in one GET and splits it into the lists that VingWall holds.
    * It returns null when the body is blank or unparseable, or when it lacks a non-empty
    * userProfile array. A missing vingList, friends or friendsSuggest only produces empty lists.
    */
   public VingWall getVingWall()
   {

      HttpUtil http = new HttpUtil(sessionCookie);
      String vingWallURL = SECURE_PROTOCOL + SERVER + WALL_URL;
      String body = "";

      try
      {
         body = http.getResponseBody(vingWallURL);
      } catch (IOException e)
      {
         Log.e(TAG, "Get Ving Wall Failed", e);
      }

      // Created before parsing and swapped for null on failure. A non-null result therefore has
      // profile and all seven lists assigned.
      VingWall returnWall = new VingWall();

      JSONObject getWallResponse = null;

      if (StringUtils.isNotBlank(body))
      {
         getWallResponse = (JSONObject) JSONValue.parse(body);
      }

      if (getWallResponse == null)
      {
         Log.e(TAG, "No response or cannot parse JSON Wall Response");
         returnWall = null;
      } else
      {

         JSONArray vingList = null;
         // A vingList value that is not an array makes the cast throw. The exception is logged
         // here, vingList stays null, and it is replaced by an empty array below.
         try
         {
            vingList = (JSONArray) getWallResponse.get("vingList");
         } catch (Exception e)
         {
            Log.e(TAG, "Failed to parse JSON objects 'vingList', 'vingListChild'", e);
         }

         JSONArray profileInfo = null;
         try
         {
            profileInfo = (JSONArray) getWallResponse.get("userProfile");
         } catch (Exception e)
         {
            Log.e(TAG, "Failed to parse JSON object 'profile'", e);
         }

         // Without the user's profile the wall cannot be read, so it is reported as no wall.
         if (profileInfo == null || profileInfo.isEmpty())
         {
            return null;
         }

         List<VingUser> profile = new ArrayList<VingUser>();

         // Only the first profile entry is used. Its user_id becomes the reference for sorting the
         // vings and the friend requests.
         JSONObject jsonProfile = (JSONObject) profileInfo.get(0);
         VingUser profileUser = parseJSONUserProfile(jsonProfile);
         // Create a list of Users that form the profile portion of the wall
         profile.add(profileUser);

         // ObjectUtils.toString turns a missing value into "", and NumberUtils.toInt turns that or
         // any non-numeric text into 0, so a profile without user_id gives 0 here.
         int currentVingUserID = NumberUtils.toInt(ObjectUtils.toString(jsonProfile.get("user_id")));
         returnWall.profile = profile;

         if (vingList == null)
         {
            vingList = new JSONArray();
         }

         List<Ving> vings = new ArrayList<Ving>();
         List<Ving> vingsUser = new ArrayList<Ving>();
         List<Ving> vingsPublic = new ArrayList<Ving>();

         // A ving goes to vings when its public_wall is 0 and to vingsPublic otherwise. It is also
         // added to vingsUser when its author is the profile user, so one ving can sit in two
         // lists. With profile ID 7, a ving by user 7 with public_wall 1 lands in both vingsPublic
         // and vingsUser.
         for (int i = 0; i < vingList.size(); i++)
         {
            JSONObject jsonVing = (JSONObject) vingList.get(i);
            Ving ving = parseJSONVing(jsonVing);
            if (ving.getPublicWallVing() == 0)
            {
               vings.add(ving);
            } else
            {
               vingsPublic.add(ving);
            }
            if (ving.getVingUserID() == currentVingUserID)
            {
               vingsUser.add(ving);
            }
         }

         // Associate the list of actual vings with the wall
         returnWall.vings = vings;
         returnWall.vingsUser = vingsUser;
         returnWall.vingsPublic = vingsPublic;

         JSONArray friendsList = null;
         try
         {
            friendsList = (JSONArray) getWallResponse.get("friends");
         } catch (Exception e)
         {
            Log.e(TAG, "Failed to parse JSON object 'friends'", e);
         }

         if (friendsList == null)
         {
            friendsList = new JSONArray();
         }

         List<VingUser> friends = new ArrayList<VingUser>();
         List<VingUser> friendsPending = new ArrayList<VingUser>();
         List<VingUser> friendsRequested = new ArrayList<VingUser>();

         // Friend rows are split three ways by date_accepted and user_id_1, with current user 7 as
         // an example. A row whose date_accepted differs from the zero timestamp string goes to
         // friends. A zero-date row with user_id_1 7 goes to friendsPending, and a zero-date row
         // with user_id_1 9 goes to friendsRequested.
         for (int i = 0; i < friendsList.size(); i++)
         {
            JSONObject jsonFriend = (JSONObject) friendsList.get(i);
            VingUser user = parseJSONVingUser(jsonFriend);
            int requestingVingUserID = NumberUtils.toInt(ObjectUtils.toString(jsonFriend.get("user_id_1")));

            // add to the friends list if there is a date_accepted
            // add to friendspending if currentuser is requesting id
            // otherwise add to friendsrequested
            if (!(jsonFriend.get("date_accepted").equals("0000-00-00 00:00:00")))
            {
               // Inside this branch the expression is always true, so every user in friends is
               // flagged as a friend. Users in the other two lists are left unflagged.
               user.setFriend(!jsonFriend.get("date_accepted").equals("0000-00-00 00:00:00"));
               friends.add(user);
               // currentuser is requestingid
            } else if (requestingVingUserID == currentVingUserID)
            {
               friendsPending.add(user);
               // otherwise currentuser is requested
            } else
            {
               friendsRequested.add(user);
            }
         }

         returnWall.friends = friends;
         returnWall.friendsPending = friendsPending;
         returnWall.friendsRequested = friendsRequested;

         JSONArray friendsListSuggest = null;
         try
         {
            friendsListSuggest = (JSONArray) getWallResponse.get("friendsSuggest");
         } catch (Exception e)
         {
            Log.e(TAG, "Failed to parse JSON object 'friends suggest'", e);
         }

         if (friendsListSuggest == null)
         {
            friendsListSuggest = new JSONArray();
         }

         List<VingUser> friendsSuggest = new ArrayList<VingUser>();

         // Suggestions are parsed with the same parser as friends, but they are not sorted or
         // flagged.
         for (int i = 0; i < friendsListSuggest.size(); i++)
         {
            JSONObject jsonFriendListSuggest = (JSONObject) friendsListSuggest.get(i);
            VingUser user = parseJSONVingUser(jsonFriendListSuggest);
            friendsSuggest.add(user);
         }

         returnWall.friendsSuggest = friendsSuggest;

      }

      return returnWall;
   }

   /**
    * Fetches the public wall and attaches the replies to each top-level ving. It returns null only
    * when the body is blank or unparseable. A missing vingList gives an empty list, and a missing
    * vingListChild leaves every ving's child vings untouched.
    */
   public VingPublicWall getVingPublicWall()
   {

      HttpUtil http = new HttpUtil(sessionCookie);
      String vingPublicWallURL = SECURE_PROTOCOL + SERVER + PUBLICWALL_URL;
      String body = "";

      try
      {
         body = http.getResponseBody(vingPublicWallURL);
      } catch (IOException e)
      {
         Log.e(TAG, "Get Ving Public Wall Failed", e);
      }

      VingPublicWall returnPublicWall = new VingPublicWall();

      JSONObject getWallResponse = null;

      if (StringUtils.isNotBlank(body))
      {
         getWallResponse = (JSONObject) JSONValue.parse(body);
      }

      if (getWallResponse == null)
      {
         Log.e(TAG, "No response or cannot parse JSON Public Wall");
         returnPublicWall = null;
      } else
      {

         JSONArray vingList = null;
         JSONObject vingListChild = null;
         try
         {
            vingList = (JSONArray) getWallResponse.get("vingList");
            // Both keys are read in one try block, so if the vingList cast throws, vingListChild
            // is never read and stays null.
            vingListChild = (JSONObject) getWallResponse.get("vingListChild");
         } catch (Exception e)
         {
            Log.e(TAG, "Failed to parse JSON objects 'vingList', 'vingListChild'", e);
         }

         if (vingList == null)
         {
            vingList = new JSONArray();
         }

         List<Ving> vingsPublic = new ArrayList<Ving>();

         for (int i = 0; i < vingList.size(); i++)
         {
            JSONObject jsonVing = (JSONObject) vingList.get(i);
            Ving ving = parseJSONVing(jsonVing);

            // Replies are keyed by the parent ving's ID
            if (vingListChild != null)
            {
               // The lookup key is the parent ID as decimal text: a ving with ID 17 takes its
               // replies from the "17" entry. A parent with no entry keeps whatever child vings it
               // already had.
               JSONArray jsonVingChildList = (JSONArray) vingListChild.get(String.valueOf(ving.getVingID()));
               if (jsonVingChildList != null)
               {
                  List<Ving> vingChildList = new ArrayList<Ving>();
                  for (int c = 0; c < jsonVingChildList.size(); c++)
                  {
                     JSONObject jsonVingChild = (JSONObject) jsonVingChildList.get(c);
                     Ving vingChild = parseJSONVing(jsonVingChild);
                     vingChildList.add(vingChild);
                  }

                  // Replies are stored as an array, in the order the server listed them.
                  ving.setChildVings(vingChildList.toArray(new Ving[0]));
               }
            }

            vingsPublic.add(ving);
         }

         // Associate the list of actual vings with the wall
         returnPublicWall.vingsPublic = vingsPublic;

      }

      return returnPublicWall;
   }

   /**
    * Fetches one user's wall by appending the ID as a path segment; userID 5 requests WALL_URL +
    * "/5". Unlike getVingWall it reads no profile or friends and keeps every ving in one list.
    * Replies are attached the same way as on the public wall.
    */
   public VingUserWall getVingUserWall(int userID)
   {

      HttpUtil http = new HttpUtil(sessionCookie);
      String vingUserWallURL = SECURE_PROTOCOL + SERVER + WALL_URL + "/" + userID;
      String body = "";

      try
      {
         body = http.getResponseBody(vingUserWallURL);
      } catch (IOException e)
      {
         Log.e(TAG, "Get Ving User Wall Failed", e);
      }

      VingUserWall returnUserWall = new VingUserWall();

      JSONObject getWallResponse = null;

      if (StringUtils.isNotBlank(body))
      {
         getWallResponse = (JSONObject) JSONValue.parse(body);
      }

      if (getWallResponse == null)
      {
         Log.e(TAG, "No response or cannot parse JSON User Wall");
         returnUserWall = null;
      } else
      {

         JSONArray vingList = null;
         JSONObject vingListChild = null;
         try
         {
            vingList = (JSONArray) getWallResponse.get("vingList");
            vingListChild = (JSONObject) getWallResponse.get("vingListChild");
         } catch (Exception e)
         {
            Log.e(TAG, "Failed to parse JSON objects 'vingList', 'vingListChild'", e);
         }

         if (vingList == null)
         {
            vingList = new JSONArray();
         }

         List<Ving> vingsUser = new ArrayList<Ving>();

         for (int i = 0; i < vingList.size(); i++)
         {
            JSONObject jsonVing = (JSONObject) vingList.get(i);
            Ving ving = parseJSONVing(jsonVing);

            if (vingListChild != null)
            {
               JSONArray jsonVingChildList = (JSONArray) vingListChild.get(String.valueOf(ving.getVingID()));
               if (jsonVingChildList != null)
               {
                  List<Ving> vingChildList = new ArrayList<Ving>();
                  for (int c = 0; c < jsonVingChildList.size(); c++)
                  {
                     JSONObject jsonVingChild = (JSONObject) jsonVingChildList.get(c);
                     Ving vingChild = parseJSONVing(jsonVingChild);
                     vingChildList.add(vingChild);
                  }

                  ving.setChildVings(vingChildList.toArray(new Ving[0]));
               }
            }

            vingsUser.add(ving);
         }

         // Associate the list of actual vings with the wall
         returnUserWall.vingsUser = vingsUser;

      }

      return returnUserWall;
   }

   /**
    * Sends the same request as getVingUserWall but also requires a non-empty userProfile array.
    * Without it this method returns null, whereas getVingUserWall would still return the vings.
    * The first profile entry becomes profileOtherUser.
    */
   public VingOtherUserWall getVingOtherUserWall(int userID)
   {

      HttpUtil http = new HttpUtil(sessionCookie);

      String vingUserWallURL = SECURE_PROTOCOL + SERVER + WALL_URL + "/" + userID;
      String body = "";

      try
      {
         body = http.getResponseBody(vingUserWallURL);
      } catch (IOException e)
      {
         Log.e(TAG, "Get Ving User Wall Failed", e);
      }

      VingOtherUserWall returnUserWall = new VingOtherUserWall();

      JSONObject getWallResponse = null;

      if (StringUtils.isNotBlank(body))
      {
         getWallResponse = (JSONObject) JSONValue.parse(body);
      }

      if (getWallResponse == null)
      {
         Log.e(TAG, "No response or cannot parse JSON User Wall");
         returnUserWall = null;
      } else
      {

         JSONArray profileInfo = null;
         try
         {
            profileInfo = (JSONArray) getWallResponse.get("userProfile");
         } catch (Exception e)
         {
            Log.e(TAG, "Failed to parse JSON object 'profile'", e);
         }

         // Without the user's profile the wall cannot be read, so it is reported as no wall.
         if (profileInfo == null || profileInfo.isEmpty())
         {
            return null;
         }

         List<VingUser> profileOtherUser = new ArrayList<VingUser>();

         JSONObject jsonProfile = (JSONObject) profileInfo.get(0);
         VingUser profileUser = parseJSONUserProfile(jsonProfile);
         // Create a list of Users that form the profile portion of the wall
         profileOtherUser.add(profileUser);
         returnUserWall.profileOtherUser = profileOtherUser;

         JSONArray vingList = null;
         JSONObject vingListChild = null;
         try
         {
            vingList = (JSONArray) getWallResponse.get("vingList");
            vingListChild = (JSONObject) getWallResponse.get("vingListChild");
         } catch (Exception e)
         {
            Log.e(TAG, "Failed to parse JSON objects 'vingList', 'vingListChild'", e);
         }

         if (vingList == null)
         {
            vingList = new JSONArray();
         }

         List<Ving> vingsOtherUser = new ArrayList<Ving>();

         for (int i = 0; i < vingList.size(); i++)
         {
            JSONObject jsonVing = (JSONObject) vingList.get(i);
            Ving ving = parseJSONVing(jsonVing);

            if (vingListChild != null)
            {
               JSONArray jsonVingChildList = (JSONArray) vingListChild.get(String.valueOf(ving.getVingID()));
               if (jsonVingChildList != null)
               {
                  List<Ving> vingChildList = new ArrayList<Ving>();
                  for (int c = 0; c < jsonVingChildList.size(); c++)
                  {
                     JSONObject jsonVingChild = (JSONObject) jsonVingChildList.get(c);
                     Ving vingChild = parseJSONVing(jsonVingChild);
                     vingChildList.add(vingChild);
                  }

                  ving.setChildVings(vingChildList.toArray(new Ving[0]));
               }
            }

            vingsOtherUser.add(ving);
         }

         returnUserWall.vingsOtherUser = vingsOtherUser;

      }

      return returnUserWall;
   }

   /**
    * Posts the search text as friendsearch with MM_insert searchfriend and the session cookie. It
    * returns null when the body is blank or unparseable. When friendSearch is not a JSON array, it
    * returns a VingFriendSearch whose friendSearch field is not assigned here.
    */
   public VingFriendSearch searchForVingUser(String user)
   {

      Map<String, String> accountParams = new HashMap<String, String>();
      accountParams.put("MM_insert", "searchfriend");
      accountParams.put("friendsearch", user);

      String vingSearchUrl = SECURE_PROTOCOL + SERVER + SEARCH_FRIEND_URL;
      HttpUtil http = new HttpUtil(sessionCookie);
      String responsetextsearch = "";

      try
      {
         // Any Exception is caught here, not only IOException, and the text is left empty.
         responsetextsearch = http.getResponseBody(vingSearchUrl, accountParams);
      } catch (Exception ex)
      {
         Log.e(TAG, "Failed searching for friends", ex);
      }

      VingFriendSearch returnSearchUser = new VingFriendSearch();

      JSONObject getWallResponseSearch = null;

      if (StringUtils.isNotBlank(responsetextsearch))
      {
         getWallResponseSearch = (JSONObject) JSONValue.parse(responsetextsearch);
      }

      if (getWallResponseSearch == null)
      {
         Log.e(TAG, "No response or cannot parse JSON Wall Response");
         returnSearchUser = null;
      } else
      {

         JSONArray friendSearchList = null;

         // instanceof is also false for null, so an absent key takes the No Search Results branch
         // instead of reaching the cast.
         if (getWallResponseSearch.get("friendSearch") instanceof JSONArray)
         {
            try
            {
               friendSearchList = (JSONArray) getWallResponseSearch.get("friendSearch");
            } catch (Exception e)
            {
               Log.e(TAG, "Failed to parse JSON object 'friendSearch'", e);
            }

            if (friendSearchList == null)
            {
               friendSearchList = new JSONArray();
            }

            List<VingUser> friendSearch = new ArrayList<VingUser>();

            for (int i = 0; i < friendSearchList.size(); i++)
            {
               JSONObject jsonFriendSearch = (JSONObject) friendSearchList.get(i);
               // Search results use the narrower parser, which does not read user_id_1.
               VingUser userSearch = parseJSONVingUserSearch(jsonFriendSearch);
               friendSearch.add(userSearch);
            }

            returnSearchUser.friendSearch = friendSearch;
         } else
         {
            Log.i(TAG, "No Search Results");
         }
      }

      return returnSearchUser;
   }

   /**
    * A missing text field becomes "", and a missing or non-numeric user_id becomes 0.
    */
   private VingUser parseJSONUserProfile(JSONObject jsonUserProfile)
   {
      VingUser profile = new VingUser();
      profile.setVingUserID(NumberUtils.toInt(ObjectUtils.toString(jsonUserProfile.get("user_id"))));
      profile.setUsername(ObjectUtils.toString(jsonUserProfile.get("username")));
      profile.setEmailAddress(ObjectUtils.toString(jsonUserProfile.get("email")));
      profile.setProfilePictureFileName(ObjectUtils.toString(jsonUserProfile.get("profile_picture")));

      return profile;
   }

   /**
    * Like the profile parser, but it skips the email and stores user_id_1 as the friend-request
    * ID. parseJSONVing and getVingBackInformation also call it, on ving rows and on private ving
    * user rows.
    */
   private VingUser parseJSONVingUser(JSONObject jsonUser)
   {
      VingUser friend = new VingUser();
      friend.setVingUserID(NumberUtils.toInt(ObjectUtils.toString(jsonUser.get("user_id"))));
      friend.setVingUserIDFriendRequest(NumberUtils.toInt(ObjectUtils.toString(jsonUser.get("user_id_1"))));
      friend.setUsername(ObjectUtils.toString(jsonUser.get("username")));
      friend.setProfilePictureFileName(ObjectUtils.toString(jsonUser.get("profile_picture")));

      return friend;
   }

   private VingUser parseJSONVingUserSearch(JSONObject jsonUserSearch)
   {
      VingUser friendSearch = new VingUser();
      friendSearch.setVingUserID(NumberUtils.toInt(ObjectUtils.toString(jsonUserSearch.get("user_id"))));
      friendSearch.setUsername(ObjectUtils.toString(jsonUserSearch.get("username")));
      friendSearch.setProfilePictureFileName(ObjectUtils.toString(jsonUserSearch.get("profile_picture")));
      return friendSearch;
   }

   /**
    * Numeric fields are read as JSON strings, such as "12", and converted with NumberUtils.toInt,
    * which yields 0 for a missing or non-numeric value. Text fields become "" when missing.
    */
   private Ving parseJSONVing(JSONObject jsonVing)
   {
      Ving v = new Ving();
      v.setVingID(NumberUtils.toInt((String) jsonVing.get("ving_id")));
      v.setPublicVing(NumberUtils.toInt((String) jsonVing.get("public_ving")));
      v.setPublicWallVing(NumberUtils.toInt((String) jsonVing.get("public_wall")));
      v.setPrivateVing(NumberUtils.toInt((String) jsonVing.get("private_ving")));
      v.setTitle(ObjectUtils.toString(jsonVing.get("title")));
      v.setCreateDate(ObjectUtils.toString(jsonVing.get("date_created")));
      v.setExpireDate(ObjectUtils.toString(jsonVing.get("date_expire")));
      v.setExpireFlag(NumberUtils.toInt((String) jsonVing.get("expire_flag")));
      v.setVingType(NumberUtils.toInt((String) jsonVing.get("ving_type")));
      v.setVingSave(NumberUtils.toInt((String) jsonVing.get("ving_save")));
      v.setVingSubscribe(NumberUtils.toInt((String) jsonVing.get("ving_subscribe")));
      v.setVingUserID(NumberUtils.toInt((String) jsonVing.get("user_id")));
      v.setVingBackCount(NumberUtils.toInt((String) jsonVing.get("vingback_count")));
      v.setVingBackCountNew(NumberUtils.toInt((String) jsonVing.get("vingback_count_new")));
      v.setVingViews(NumberUtils.toInt((String) jsonVing.get("ving_views")));
      // A ving without a watched entry is new
      v.setIsNew(NumberUtils.toInt((String) jsonVing.get("vings_watched_id"), -1) == -1);
      // The ving row itself also supplies the author, so its user_id is read both as the ving's
      // user ID and inside parseJSONVingUser.
      v.setUser(parseJSONVingUser(jsonVing));
      v.setVingThumbnailFileName(ObjectUtils.toString(jsonVing.get("ving_thumbnail")));

      return v;
   }

   /**
    * Uploads f as the multipart part uploadedfile, using the session cookie. public, user_id_to,
    * title, rotationangle and cameraId are always sent. It returns true only when the body parses
    * as JSON; the content of that JSON is never inspected.
    */
   public boolean uploadVing(String vingTitle, int publicValue, String privateValueString, int parentVingID,
            int vingType, int vingSave, int rotationAngle, int cameraIdFinal, File f)
   {
      // A positive parentVingID makes this upload a reply to that ving

      Map<String, String> vingUploadParams = new HashMap<String, String>();

      boolean reply = false;
      // Zero or a negative parent ID means a new top-level ving. For example, parentVingID 0 sends
      // newving with vingtype and vingsave, while 31 sends vingreply with parentvingid "31" and
      // leaves those two out.
      if (parentVingID > 0)
         reply = true;

      if (reply)
      {
         vingUploadParams.put("MM_insert", "vingreply");
      } else
      {
         vingUploadParams.put("MM_insert", "newving");
         vingUploadParams.put("vingtype", String.valueOf(vingType));
         vingUploadParams.put("vingsave", String.valueOf(vingSave));
      }

      vingUploadParams.put("public", String.valueOf(publicValue));
      // String.valueOf on a non-null String returns it unchanged, and a null privateValueString
      // becomes the text "null".
      vingUploadParams.put("user_id_to", String.valueOf(privateValueString));

      vingUploadParams.put("title", vingTitle);
      vingUploadParams.put("rotationangle", String.valueOf(rotationAngle));
      vingUploadParams.put("cameraId", String.valueOf(cameraIdFinal));

      if (reply)
         vingUploadParams.put("parentvingid", String.valueOf(parentVingID));

      Map<String, File> files = new HashMap<String, File>();
      files.put("uploadedfile", f);

      HttpUtil http = new HttpUtil(sessionCookie);
      String uploadUrl = SECURE_PROTOCOL + SERVER + ADD_VING_URL;
      HttpUtil.HttpResponse response = null;

      try
      {
         response = http.getResponse(uploadUrl, vingUploadParams, files);
      } catch (IOException e)
      {
         Log.d(TAG, "Upload failed", e);
      }

      Log.d(TAG, "Response: " + response);

      JSONObject uploadResponse = null;

      if (response != null && StringUtils.isNotBlank(response.body))
      {
         uploadResponse = (JSONObject) JSONValue.parse(response.body);
      }

      boolean returnRes = false;
      if (uploadResponse == null)
      {
         Log.e(TAG, "No response or cannot parse JSON Upload");
      } else
      {

         if (response != null && StringUtils.isNotBlank(response.body))
         {
            Log.d(TAG, response.body);
            returnRes = true;
         } else
         {
            Log.d(TAG, "response is null");
         }

      }

      return returnRes;

   }

   /**
    * Accepts a pending request from friendUserID with MM_insert confirmfriend. Like the other
    * friend and ving actions below, it counts any non-empty body as success, whatever it says. Any
    * exception leaves the text "" and gives false.
    */
   public boolean confirmVingFriend(int friendUserID)
   {

      Map<String, String> confirmInParams = new HashMap<String, String>();
      confirmInParams.put("MM_insert", "confirmfriend");
      // Uses the same addfriend_id parameter name as requestVingFriend; only MM_insert separates
      // confirming a request from sending one.
      confirmInParams.put("addfriend_id", String.valueOf(friendUserID));

      String confirmFriendURLString = SECURE_PROTOCOL + SERVER + CONFIRM_FRIEND_URL;
      HttpUtil http = new HttpUtil(sessionCookie);
      String responsetext = "";

      try
      {
         responsetext = http.getResponseBody(confirmFriendURLString, confirmInParams);
      } catch (Exception ex)
      {
         Log.e(TAG, "Failed confirming Ving friend", ex);
      }

      // Any non-empty response counts as success
      return !responsetext.isEmpty();
   }

   /**
    * Sends removefriend_id with MM_insert removefriend and follows the non-empty-body rule for
    * success.
    */
   public boolean removeVingFriend(int friendUserID)
   {

      Map<String, String> removeInParams = new HashMap<String, String>();
      removeInParams.put("MM_insert", "removefriend");
      removeInParams.put("removefriend_id", String.valueOf(friendUserID));

      String removeFriendURLString = SECURE_PROTOCOL + SERVER + REMOVE_FRIEND_URL;
      HttpUtil http = new HttpUtil(sessionCookie);
      String responsetext = "";

      try
      {
         responsetext = http.getResponseBody(removeFriendURLString, removeInParams);
      } catch (Exception ex)
      {
         Log.e(TAG, "Failed removing Ving friend", ex);
      }

      return !responsetext.isEmpty();
   }

   /**
    * Sends rejectfriend_id with MM_insert rejectfriend to the shared friend path, using the same
    * success rule.
    */
   public boolean rejectVingFriend(int friendUserID)
   {
      Map<String, String> rejectInParams = new HashMap<String, String>();
      rejectInParams.put("MM_insert", "rejectfriend");
      rejectInParams.put("rejectfriend_id", String.valueOf(friendUserID));

      String addFriendURLString = SECURE_PROTOCOL + SERVER + REJECT_FRIEND_URL;
      HttpUtil http = new HttpUtil(sessionCookie);
      String responsetext = "";

      try
      {
         responsetext = http.getResponseBody(addFriendURLString, rejectInParams);
      } catch (Exception ex)
      {
         Log.e(TAG, "Failed rejecting Ving friend request", ex);
      }

      return !responsetext.isEmpty();

   }

   /**
    * Sends a new request with MM_insert addfriend. The parameter name matches confirmVingFriend's,
    * so a wrong MM_insert would silently switch the action.
    */
   public boolean requestVingFriend(int friendUserID)
   {
      Map<String, String> addInParams = new HashMap<String, String>();
      addInParams.put("MM_insert", "addfriend");
      addInParams.put("addfriend_id", String.valueOf(friendUserID));

      String addFriendURLString = SECURE_PROTOCOL + SERVER + ADD_FRIEND_URL;
      HttpUtil http = new HttpUtil(sessionCookie);
      String responsetext = "";

      try
      {
         responsetext = http.getResponseBody(addFriendURLString, addInParams);
      } catch (Exception ex)
      {
         Log.e(TAG, "Failed requesting Ving friend", ex);
      }

      return !responsetext.isEmpty();

   }

   /**
    * Sends friendUserID as addfriend_fb_id with MM_insert addfriendfb to the shared friend path,
    * using the same success rule.
    */
   public boolean addVingFriend(int friendUserID)
   {

      Map<String, String> addInFBParams = new HashMap<String, String>();
      addInFBParams.put("MM_insert", "addfriendfb");
      addInFBParams.put("addfriend_fb_id", String.valueOf(friendUserID));

      String addFriendURLString = SECURE_PROTOCOL + SERVER + ADD_FRIEND_URL;
      HttpUtil http = new HttpUtil(sessionCookie);
      String responsetext = "";
      try
      {
         responsetext = http.getResponseBody(addFriendURLString, addInFBParams);
      } catch (Exception ex)
      {
         Log.e(TAG, "Failed adding FB friend", ex);
      }

      return !responsetext.isEmpty();

   }

   /**
    * Sends facebookUserID as facebookuser_id with MM_insert facebookuserid and the session cookie.
    * A non-empty body counts as success.
    */
   public boolean updateFacebookID(String facebookUserID)
   {

      Map<String, String> updateFBInParams = new HashMap<String, String>();
      updateFBInParams.put("MM_insert", "facebookuserid");
      updateFBInParams.put("facebookuser_id", facebookUserID);

      String updateFacebookURLString = SECURE_PROTOCOL + SERVER + UPDATE_FACEBOOK_URL;
      HttpUtil http = new HttpUtil(sessionCookie);
      String responsetext = "";

      try
      {
         responsetext = http.getResponseBody(updateFacebookURLString, updateFBInParams);
      } catch (Exception ex)
      {
         Log.e(TAG, "Failed updating FacebookID", ex);
      }

      return !responsetext.isEmpty();

   }

   /**
    * Posts facebookUserID as facebookfriend_id and parses the reply exactly as searchForVingUser
    * does. A blank or unparseable body gives null. Otherwise friendSearch is filled from the
    * friendSearch array, or left unassigned when that key is not an array.
    */
   public VingFriendSearch SendFacebookFriendID(String facebookUserID)
   {

      Map<String, String> updateFBFriendInParams = new HashMap<String, String>();
      updateFBFriendInParams.put("MM_insert", "facebookfriends");
      updateFBFriendInParams.put("facebookfriend_id", facebookUserID);

      String updateFacebookURLString = SECURE_PROTOCOL + SERVER + ADD_FACEBOOK_URL;
      HttpUtil http = new HttpUtil(sessionCookie);
      String responsetextsearch = "";

      try
      {
         responsetextsearch = http.getResponseBody(updateFacebookURLString, updateFBFriendInParams);
      } catch (Exception ex)
      {
         Log.e(TAG, "Failed updating FacebookID", ex);
      }

      Log.d(TAG, "FacebookFriendQuery" + responsetextsearch);

      VingFriendSearch returnSearchUser = new VingFriendSearch();

      JSONObject getWallResponseSearch = null;

      if (StringUtils.isNotBlank(responsetextsearch))
      {
         getWallResponseSearch = (JSONObject) JSONValue.parse(responsetextsearch);
      }

      if (getWallResponseSearch == null)
      {
         Log.e(TAG, "No response or cannot parse JSON Wall Response");
         returnSearchUser = null;
      } else
      {

         JSONArray friendSearchList = null;

         if (getWallResponseSearch.get("friendSearch") instanceof JSONArray)
         {
            try
            {
               friendSearchList = (JSONArray) getWallResponseSearch.get("friendSearch");
            } catch (Exception e)
            {
               Log.e(TAG, "Failed to parse JSON object 'friendSearch'", e);
            }

            if (friendSearchList == null)
            {
               friendSearchList = new JSONArray();
            }

            List<VingUser> friendSearch = new ArrayList<VingUser>();

            for (int i = 0; i < friendSearchList.size(); i++)
            {
               JSONObject jsonFriendSearch = (JSONObject) friendSearchList.get(i);
               VingUser userSearch = parseJSONVingUserSearch(jsonFriendSearch);
               friendSearch.add(userSearch);
            }

            returnSearchUser.friendSearch = friendSearch;
         } else
         {
            Log.i(TAG, "No Search Results");
         }
      }

      return returnSearchUser;

   }

   /**
    * Deletes by ID with MM_insert deleteving. A true result only means the body was not empty.
    */
   public boolean deleteVing(int vingID)
   {

      Map<String, String> delInParams = new HashMap<String, String>();
      delInParams.put("MM_insert", "deleteving");
      delInParams.put("delete_ving_id", String.valueOf(vingID));

      String delvingURL = SECURE_PROTOCOL + SERVER + DELETE_VING_URL;
      HttpUtil http = new HttpUtil(sessionCookie);
      String responsetext = "";

      try
      {
         responsetext = http.getResponseBody(delvingURL, delInParams);
      } catch (Exception ex)
      {
         Log.e(TAG, "Failed deleting Ving", ex);
      }

      return !responsetext.isEmpty();
   }

   /**
    * For the same subscribe_ving_id, passing 1 sends unsubscribeving and passing 0 sends
    * subscribeving. The result follows the non-empty-body rule.
    */
   public boolean subscribeVing(int vingID, int vingSubscribe)
   {
      Map<String, String> delInParams = new HashMap<String, String>();

      // 0 subscribes, anything else unsubscribes
      if (vingSubscribe == 0)
      {
         delInParams.put("MM_insert", "subscribeving");
      } else
      {
         delInParams.put("MM_insert", "unsubscribeving");
      }

      delInParams.put("subscribe_ving_id", String.valueOf(vingID));

      String delvingURL = SECURE_PROTOCOL + SERVER + SUBSCRIBE_VING_URL;
      HttpUtil http = new HttpUtil(sessionCookie);
      String responsetext = "";

      try
      {
         responsetext = http.getResponseBody(delvingURL, delInParams);
      } catch (Exception ex)
      {
         Log.e(TAG, "Failed deleting Ving", ex);
      }

      return !responsetext.isEmpty();
   }

   /**
    * Registers registrationID together with the notification interval and five preference flags,
    * each sent as the text "true" or "false"; vingPrivate false sends ving_private=false. It
    * returns true whenever the body parses as JSON, without reading any field.
    */
   public boolean sendRegistrationID(String registrationID, String frequency, boolean vingReplies,
            boolean vingRepliesFriends, boolean vingPrivate, boolean friendRequests, boolean friendConfirms)
   {

      Map<String, String> registrationParams = new HashMap<String, String>();
      registrationParams.put("MM_insert", "gcmregister");
      registrationParams.put("register_id", registrationID);

      registrationParams.put("notification_interval", frequency);

      registrationParams.put("ving_replies", String.valueOf(vingReplies));
      registrationParams.put("ving_replies_friends", String.valueOf(vingRepliesFriends));
      registrationParams.put("ving_private", String.valueOf(vingPrivate));
      registrationParams.put("friend_requests", String.valueOf(friendRequests));
      registrationParams.put("friend_confirms", String.valueOf(friendConfirms));

      HttpUtil http = new HttpUtil(sessionCookie);
      String body = "";
      String gcmRegisterURL = SECURE_PROTOCOL + SERVER + GCM_REGISTER_URL;

      try
      {
         body = http.getResponseBody(gcmRegisterURL, registrationParams);
      } catch (IOException e)
      {
         Log.d(TAG, "Insert New Registration ID failed", e);
      }

      boolean returnRes = false;
      JSONObject getRegistrationResponse = null;

      if (StringUtils.isNotBlank(body))
      {
         getRegistrationResponse = (JSONObject) JSONValue.parse(body);
      }

      // Any parseable JSON response counts as success
      if (getRegistrationResponse == null)
      {
         Log.e(TAG, "No response or cannot parse JSON Registration Response");
         returnRes = false;
      } else
      {
         returnRes = true;
      }

      return returnRes;

   }

   /**
    * Removes the registration for userID at the same endpoint, with MM_insert gcmunregister. The
    * response body is discarded and failures are only logged, so the caller gets no result either
    * way.
    */
   public void unsetRegistrationID(String registrationID, int userID)
   {
      Map<String, String> unregistrationParams = new HashMap<String, String>();
      unregistrationParams.put("MM_insert", "gcmunregister");
      unregistrationParams.put("unregister_id", registrationID);
      unregistrationParams.put("user_id", String.valueOf(userID));

      HttpUtil http = new HttpUtil(sessionCookie);
      String gcmUnregisterURL = SECURE_PROTOCOL + SERVER + GCM_REGISTER_URL;

      try
      {
         http.getResponseBody(gcmUnregisterURL, unregistrationParams);
      } catch (IOException e)
      {
         Log.d(TAG, "Unset Registration ID failed", e);
      }
   }

   /**
    * Sends the same fields as sendRegistrationID under MM_insert updateparameters, with the same
    * rule that any parseable JSON body counts as success.
    */
   public boolean updateNotificationParameters(String registrationID, String frequency, boolean vingReplies,
            boolean vingRepliesFriends, boolean vingPrivate, boolean friendRequests, boolean friendConfirms)
   {

      Map<String, String> notificationParams = new HashMap<String, String>();
      notificationParams.put("MM_insert", "updateparameters");
      notificationParams.put("register_id", registrationID);

      notificationParams.put("notification_interval", frequency);

      notificationParams.put("ving_replies", String.valueOf(vingReplies));
      notificationParams.put("ving_replies_friends", String.valueOf(vingRepliesFriends));
      notificationParams.put("ving_private", String.valueOf(vingPrivate));
      notificationParams.put("friend_requests", String.valueOf(friendRequests));
      notificationParams.put("friend_confirms", String.valueOf(friendConfirms));

      HttpUtil http = new HttpUtil(sessionCookie);
      String body = "";
      String gcmRegisterURL = SECURE_PROTOCOL + SERVER + GCM_REGISTER_URL;

      try
      {
         body = http.getResponseBody(gcmRegisterURL, notificationParams);
      } catch (IOException e)
      {
         Log.d(TAG, "Insert New Registration ID failed", e);
      }

      boolean returnRes = false;
      JSONObject getNotificationResponse = null;

      if (StringUtils.isNotBlank(body))
      {
         getNotificationResponse = (JSONObject) JSONValue.parse(body);
      }

      if (getNotificationResponse == null)
      {
         Log.e(TAG, "No response or cannot parse JSON Registration Response");
         returnRes = false;
      } else
      {
         returnRes = true;
      }

      return returnRes;

   }

   /**
    * Asks the per-ving endpoint for the video URL; ving ID 42 requests SECURE_PROTOCOL + SERVER +
    * "/json/vings.php/42". It returns null for a null ving or for a blank or unparseable body. If
    * the JSON lacks vingURL, ObjectUtils.toString gives "" rather than null, so callers must also
    * check for an empty string.
    */
   public String getVingVideoUrl(Ving ving)
   {
      if (ving == null) {
        return null;
      }
      int id = ving.getVingID();

      String url = SECURE_PROTOCOL + SERVER + String.format(FORMAT_VING_VIDEO_URL, id);

      HttpUtil util = new HttpUtil(sessionCookie);
      String response = "";
      try
      {
         response = util.getResponseBody(url);
      } catch (IOException ex)
      {
         Log.e(TAG, "Get Ving URL failed", ex);
      }
      Log.d(TAG, url + " = " + response);

      String returnUrl = null;
      JSONObject responseObject = null;

      if (StringUtils.isNotBlank(response))
      {
         responseObject = (JSONObject) JSONValue.parse(response);
      }

      if (responseObject == null)
      {
         Log.e(TAG, "No response or cannot parse JSON");
         returnUrl = null;
      } else
      {
         String vingURL = ObjectUtils.toString(responseObject.get("vingURL"));
         returnUrl = vingURL;
      }

      return returnUrl;
   }

   /**
    * Requests the same per-ving path with /1 appended, so ID 42 gives /json/vings.php/42/1.
    * Besides returning the users listed under privateVingUserID, it modifies the ving passed in,
    * replacing its child vings when the response lists replies for its ID. It returns null for a
    * null ving or for a blank or unparseable body.
    */
   public VingPrivateUser getVingBackInformation(Ving ving)
   {

      if (ving == null) {
        return null;
      }

      int id = ving.getVingID();
      String url = SECURE_PROTOCOL + SERVER + String.format(FORMAT_VING_VIDEO_URL, id) + "/1";

      HttpUtil http = new HttpUtil(sessionCookie);

      VingPrivateUser returnPrivateUser = new VingPrivateUser();

      String response = "";

      try
      {
         response = http.getResponseBody(url);
      } catch (IOException ex)
      {
         Log.e(TAG, "Get Ving Back Information failed", ex);
      }
      Log.d(TAG, url + " = " + response);

      JSONObject responseObject = null;

      if (StringUtils.isNotBlank(response))
      {
         responseObject = (JSONObject) JSONValue.parse(response);
      }

      if (responseObject == null)
      {
         Log.e(TAG, "No response or cannot parse JSON");
         returnPrivateUser = null;
      } else
      {
         JSONObject vingListChild = null;
         try
         {
            vingListChild = (JSONObject) responseObject.get("vingListChild");
         } catch (Exception e)
         {
            Log.e(TAG, "Failed to parse JSON objects 'vingList', 'vingListChild'", e);
         }

         // Attach the replies to the given ving
         if (vingListChild != null)
         {
            // Only the entry keyed by this ving's own ID is read; entries for any other IDs are
            // ignored.
            JSONArray jsonVingChildList = (JSONArray) vingListChild.get(String.valueOf(ving.getVingID()));
            if (jsonVingChildList != null)
            {
               List<Ving> vingChildList = new ArrayList<Ving>();
               for (int c = 0; c < jsonVingChildList.size(); c++)
               {
                  JSONObject jsonVingChild = (JSONObject) jsonVingChildList.get(c);
                  Ving vingChild = parseJSONVing(jsonVingChild);
                  vingChildList.add(vingChild);
               }

               ving.setChildVings(vingChildList.toArray(new Ving[0]));
            }
         }

         JSONArray privateVingUserList = null;

         try
         {
            privateVingUserList = (JSONArray) responseObject.get("privateVingUserID");
         } catch (Exception e)
         {
            Log.e(TAG, "Failed to parse JSON object 'friends'", e);
         }

         // A missing privateVingUserID, or one whose cast failed above, yields an empty user list
         // rather than null.
         if (privateVingUserList == null)
         {
            privateVingUserList = new JSONArray();
         }

         List<VingUser> privateVingUsers = new ArrayList<VingUser>();
         if (privateVingUserList.size() > 0)
         {

            for (int i = 0; i < privateVingUserList.size(); i++)
            {
               JSONObject jsonPrivateVingUser = (JSONObject) privateVingUserList.get(i);
               VingUser user = parseJSONVingUser(jsonPrivateVingUser);
               privateVingUsers.add(user);
            }
         }

         returnPrivateUser.vingPrivateUser = privateVingUsers;

         if (response.isEmpty())
         {
            returnPrivateUser = null;
         }
      }

      return returnPrivateUser;
   }

   /**
    * All three URL helpers are static and synchronized on the class, so concurrent callers run
    * them one at a time. A null user gives null.
    */
   public synchronized static String getUserPicUrl(VingUser user)
   {
      return user == null ? null : getUserPicUrl(user.getProfilePictureFileName());
   }

   /**
    * A null or blank file name gives null. Otherwise "me.png", for example, becomes PROTOCOL +
    * PROFILE_PIC_SERVER + "/me.png".
    */
   public synchronized static String getUserPicUrl(String fileName)
   {
      return StringUtils.isBlank(fileName) ? null : PROTOCOL + PROFILE_PIC_SERVER + "/" + fileName;
   }

   /**
    * Builds the URL and, as a side effect, writes the suffixed name back into the ving. Because
    * the suffix is then present, repeated calls do not add it twice: "abc" becomes "abc.jpg" on
    * the first call and stays that way.
    */
   public synchronized static String getVingThumbnailUrl(Ving ving)
   {
      if (ving == null)
      {
         return null;
      }
      // Append the .jpg extension to the stored file name if it is missing
      if (StringUtils.endsWith(ving.getVingThumbnailFileName(), ".jpg") == false)
      {
         ving.setVingThumbnailFileName(ving.getVingThumbnailFileName() + ".jpg");
      }

      return PROTOCOL + THUMBNAIL_SERVER + "/" + ving.getVingThumbnailFileName();

   }

}
