// Stand-in for com.google.firebase.installations.InstallationTokenResult (obfuscated as f_2; not served by Maven Central).
package com.google.firebase.installations;

public abstract class f_2
{
}
