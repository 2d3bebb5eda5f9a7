/*
 * Declares a subclass of GoogleActivity that adds no members, so all its behaviour is inherited.
 */
package com.alradex.walkingdead100;

import com.alradex.telltale.GoogleActivity;

public class WDActivityGoogle extends GoogleActivity
{

}
