package com.facebook.akira;

/**
 * The signed-in Facebook session that another first-party app shares with this one. The Horizon
 * path knows only the user id and the access token and passes null for the rest.
 */
public class FirstPartySSOSessionInfo {
  private final String mUserId;
  private final String mAccessToken;
  private final String mUserName;
  private final String mPackageName;
  private final String mName;
  private final String mProfilePicSquareUri;

  /**
   * @param userName the account's user name, if the app knows it
   * @param packageName the app that shared the session
   */
  public FirstPartySSOSessionInfo(String userId, String accessToken, String userName,
      String packageName, String name, String profilePicSquareUri) {
    mUserId = userId;
    mAccessToken = accessToken;
    mUserName = userName;
    mPackageName = packageName;
    mName = name;
    mProfilePicSquareUri = profilePicSquareUri;
  }

  public String getUserId() {
    return mUserId;
  }

  public String getAccessToken() {
    return mAccessToken;
  }

  public String getName() {
    return mName;
  }

  public String getProfilePicSquareUri() {
    return mProfilePicSquareUri;
  }
}
