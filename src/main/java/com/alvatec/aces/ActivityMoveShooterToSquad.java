package com.alvatec.aces;

/**
 * This class declares no fields or methods.
 */
public class ActivityMoveShooterToSquad{
}
