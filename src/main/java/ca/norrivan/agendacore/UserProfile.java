/*
 * Holds two public dark-mode flags, both false until set.
 */
package ca.norrivan.agendacore;

public class UserProfile {
    public boolean darkmodeAuto;
    public  boolean darkmodeAlways;
}
