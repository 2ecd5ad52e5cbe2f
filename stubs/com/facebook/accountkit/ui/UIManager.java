// Stand-in for Facebook Account Kit UIManager (the look of the Account Kit screen).
package com.facebook.accountkit.ui;

public interface UIManager {
}
