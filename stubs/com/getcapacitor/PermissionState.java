// Stand-in for Capacitor's PermissionState (the real library is not served here); see README.
package com.getcapacitor;

public enum PermissionState { GRANTED, DENIED, PROMPT }
