// Stand-in for DevToDev's notification button.
package com.devtodev.push.logic.notification;

public class ActionButton {
}
