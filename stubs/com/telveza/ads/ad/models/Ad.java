package com.telveza.ads.ad.models;

/**
 * Stand-in for the ad SDK's model of one served ad; nothing of it is read here.
 */
public class Ad {
}
