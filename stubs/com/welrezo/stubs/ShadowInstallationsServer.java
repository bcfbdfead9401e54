package com.welrezo.stubs;

import com.google.firebase.installations.remote.FirebaseInstallationServiceClient;
import com.google.firebase.installations.remote.InstallationResponse;
import com.google.firebase.installations.remote.TokenResult;
import java.util.UUID;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google's installations server, which firebase-messaging asks for an auth token
 * before it asks Play services for a registration: registers each installation id it is sent and
 * issues fresh tokens for it.
 */
@Implements(FirebaseInstallationServiceClient.class)
public class ShadowInstallationsServer {
  private static final long TOKEN_SECONDS = 7 * 24 * 3600;

  @Implementation
  protected InstallationResponse createFirebaseInstallation(
      String apiKey, String fid, String projectId, String appId, String iidToken) {
    return InstallationResponse.builder()
        .setFid(fid)
        .setUri("projects/" + projectId + "/installations/" + fid)
        .setRefreshToken(UUID.randomUUID().toString())
        .setAuthToken(generateAuthToken(apiKey, fid, projectId, null))
        .setResponseCode(InstallationResponse.ResponseCode.OK)
        .build();
  }

  @Implementation
  protected TokenResult generateAuthToken(String apiKey, String fid, String projectId, String refreshToken) {
    return TokenResult.builder()
        .setToken(UUID.randomUUID().toString())
        .setTokenExpirationTimestamp(TOKEN_SECONDS)
        .setResponseCode(TokenResult.ResponseCode.OK)
        .build();
  }

  @Implementation
  protected void deleteFirebaseInstallation(String apiKey, String fid, String projectId, String refreshToken) {}
}
