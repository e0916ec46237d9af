package com.melmeria.masterki


/** Launches the phone image picker. [MainActivity.launchPhoneImagePicker] is a member function. */
internal class LaunchPhoneImagePickerFunction(receiver: MainActivity) :
    FunctionReferenceImpl(0, receiver, MainActivity::class.java, "launchPhoneImagePicker", "launchPhoneImagePicker()V", 0),
    () -> Unit {
    /**
     * The receiver is the MainActivity, so holding this object keeps that activity reachable.
     */
    override fun invoke() {
        (receiver as MainActivity).launchPhoneImagePicker()
    }
}
