// Stands in for the AppLovin MAX SDK's MaxError (a load or display failure; this stand-in never
// fails, so none is ever made).
package com.applovin.mediation;

public interface MaxError {
}
