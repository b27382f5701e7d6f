/*
 * Common base type of the Geo espionage list rows (SBC_NS_item, SBC_details_item). It carries no
 * data of its own; each row class adds the fields its adapter shows.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

public class SpyByCountry_item {

}
