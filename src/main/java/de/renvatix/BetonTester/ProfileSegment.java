/*
 * Plain holder for one profile segment, its angle plus start and end speed, which Profile.save
 * stores with flags.
 */
package de.renvatix.BetonTester;

public class ProfileSegment {
	public int angle;
	public int startSpeed;
	public int endSpeed;
	
	public ProfileSegment(int angle, int startSpeed, int endSpeed) {
		super();
		this.angle=angle;
		this.startSpeed=startSpeed;
		this.endSpeed=endSpeed;
	}	
}
