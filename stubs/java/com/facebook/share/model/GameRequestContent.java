// Stand-in for the Facebook SDK's game request content.
package com.facebook.share.model;

public final class GameRequestContent {
}
