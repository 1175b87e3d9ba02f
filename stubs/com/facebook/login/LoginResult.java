// Stand-in for the Facebook SDK's LoginResult: handed to onSuccess once a login has set the current token.
package com.facebook.login;

public class LoginResult {
}
