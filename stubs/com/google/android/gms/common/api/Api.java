package com.google.android.gms.common.api;

/**
 * Stand-in for Play services' Api, the key of an API a GoogleApiClient is built for
 * (LocationServices.API, ActivityRecognition.API). Play services cannot run here; these stand-ins
 * do its work through the framework, and the key carries nothing they need.
 */
public final class Api {
}
