// Stand-in for DevToDev's push message.
package com.devtodev.push.data;

public class PushMessage {
}
