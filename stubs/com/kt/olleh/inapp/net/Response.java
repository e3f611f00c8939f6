package com.kt.olleh.inapp.net;

/**
 * Stand-in for the olleh in-app billing SDK's API response, which Monster3K only receives.
 */
public class Response {
}
