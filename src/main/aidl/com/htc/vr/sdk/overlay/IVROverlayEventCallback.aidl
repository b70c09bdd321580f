// Declaration only, for the aidl files that use it: the interface is written by hand in
// src/main/java. The build generates only files with a line starting with "interface".
package com.htc.vr.sdk.overlay; interface IVROverlayEventCallback {}
