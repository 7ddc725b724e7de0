/*
 * Holds shared string constants: broadcast action names with their extra keys, and keys for
 * captured photo data. A private constructor keeps the class from being instantiated, so it serves
 * only as a constant holder. The $NON-NLS-1$ markers flag literals that are excluded from string
 * externalization.
 */
package com.prilatia.android.config;

public class GeneralConfig {
  public static final String STR_EMPTY                                          = ""; //$NON-NLS-1$
  /**
   * Zero, the result compareTo returns when both sides are equal.
   */
  public static final int EQUAL                                                 = 0;

  //broadcasts
  public static final String BROADCAST_ON_PHOTO_TAKEN                           = "broadcast_on_photo_taken"; //$NON-NLS-1$
  /**
   * Intent actions match by exact string, so changing any value here disconnects senders from
   * their receivers. Each _EXTRA_ constant names an extra key that belongs with the action whose
   * prefix it shares.
   */
  public static final String BROADCAST_GIGYA_ON_LOGIN                           = "broadcast_gigya_on_login"; //$NON-NLS-1$
  public static final String BROADCAST_GIGYA_ON_LOGIN_EXTRA_USER                = "broadcast_gigya_on_login_extra_user"; //$NON-NLS-1$
  public static final String BROADCAST_GIGYA_ON_LOGOUT                          = "broadcast_gigya_on_logout"; //$NON-NLS-1$
  public static final String BROADCAST_GIGYA_ON_CONNECTION_ADDED                = "broadcast_gigya_on_connection_added"; //$NON-NLS-1$
  public static final String BROADCAST_GIGYA_ON_CONNECTION_REMOVED              = "broadcast_gigya_on_connection_removed"; //$NON-NLS-1$
  public static final String BROADCAST_GIGYA_ON_CONNECTION_REMOVED_EXTRA_PROVIDER = "broadcast_gigya_on_connection_removed_extra_provider"; //$NON-NLS-1$

  /**
   * The BROADCASE spelling is part of both the names and the string values. Receivers must use
   * these exact strings.
   */
  public static final String BROADCASE_USER_LOGIN_STATE_CHANGED                 = "broadcase_user_login_state_changed"; //$NON-NLS-1$
  public static final String BROADCASE_USER_LOGIN_STATE_CHANGED_EXTRA_IS_LOGGED = "broadcase_user_login_state_changed_extra_is_logged"; //$NON-NLS-1$

  public static final String BROADCASE_PROFILE_REQUEST_FINISHED                 = "broadcase_profile_request_finished"; //$NON-NLS-1$
  public static final String BROADCASE_PROFILE_REQUEST_FINISHED_EXTRA_HAS_SUCCEEDED = "broadcase_profile_request_finished_extra_has_succeeded"; //$NON-NLS-1$

  //captured photo data
  public static final String CAPTURED_PHOTO_KEY_FULL_FILE_NAME                  = "fullFileName"; //$NON-NLS-1$
  public static final String CAPTURED_PHOTO_KEY_IMAGE_DATA                      = "imageData"; //$NON-NLS-1$
  public static final String CAPTURED_PHOTO_KEY_ROTATION_ANGLE                  = "rotationAngle"; //$NON-NLS-1$
  public static final String CAPTURED_PHOTO_KEY_FLASH_MODE                      = "flashMode"; //$NON-NLS-1$
  public static final String CAPTURED_PHOTO_KEY_FULL_FILE_DATE                  = "fileDate"; //$NON-NLS-1$

  private GeneralConfig() {
    //block default constructor
  }

}
