package com.melmeria.masterki


/** Launches camera capture. [MainActivity.launchCameraCapture] is a member function. */
internal class LaunchCameraCaptureFunction(receiver: MainActivity) :
    FunctionReferenceImpl(0, receiver, MainActivity::class.java, "launchCameraCapture", "launchCameraCapture()V", 0),
    () -> Unit {
    /**
     * The cast cannot fail because the constructor accepts only MainActivity. The descriptor must
     * match launchCameraCapture.
     */
    override fun invoke() {
        (receiver as MainActivity).launchCameraCapture()
    }
}
