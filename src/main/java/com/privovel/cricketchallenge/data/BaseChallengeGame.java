/*
 * Empty base class extended by Challenge; it declares no members.
 */
package com.privovel.cricketchallenge.data;

public class BaseChallengeGame {
}
