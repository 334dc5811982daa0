/*
 * An empty activity whose behaviour all comes from MiddleActivity.
 */
package com.elnotia.favoriteplace.activity;

public class LoginRegisterActivity extends MiddleActivity{

}
