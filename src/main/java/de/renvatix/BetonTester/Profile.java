/*
 * Holds a named test profile as an ordered list of speed segments and writes it to the database
 * through BetonTesterDbAdapter. save first creates the profile row, then stores one segment row
 * per list entry in order, encoding each segment's shape as flag bits.
 */
package de.renvatix.BetonTester;

import java.util.ArrayList;

public class Profile {
 	static public final int SEGMENTMAX_COUNT = 8;
	public String name;
	public String comment;
	public ArrayList<ProfileSegment> segments;
    public Profile(String name, String comment) {
		this.name=name;
		this.comment=comment;
		segments = new ArrayList<ProfileSegment>();
	}

    final public static int FLAG_SegmentRamp 	= 0x01; // Rampe
    final public static int FLAG_SegmentSlope 	= 0x02; // fallende Rampe
    final public static int FLAG_SegmentEnd 	= 0x80; // Segmentende Flag

    /**
     * No segments are written if the profile row fails (id -1). Example: segments 10→10 then 20→5
     * are stored as 10,10 with flag 0 and 5,20 with flag 0x80|0x01|0x02 = 0x83, so a falling ramp
     * keeps start ≤ end and marks its direction with the Slope bit.
     */
    public void save(BetonTesterDbAdapter mDbH) {
		long profileID = mDbH.createProfileDB(name,comment);
        if(profileID==-1)
            return;
        // Alle Segmente speichern, ergänzend mit Flags versehen (Slope, Ramp, ...)
        for(int i=0;i < segments.size();i++)
        {
            int flag = 0;
            ProfileSegment pr = segments.get(i);
            int startVal = pr.startSpeed;
            int endVal = pr.endSpeed;
            if((i+1)==segments.size()) // letztes Segment ?
                flag |= FLAG_SegmentEnd;
            if(startVal != endVal) // Rampenbit setzen
            {
                flag |= FLAG_SegmentRamp;
                if(startVal > endVal) // Fallend: Slope-Flag setzen
                {
                    flag |= FLAG_SegmentSlope;
                    // Start und Endwerte tauschen
                    startVal = pr.endSpeed;
                    endVal = pr.startSpeed;
                }
            }
            mDbH.createProfileSegmentDB(profileID, pr.angle, 0, startVal, endVal, flag);
        }
	}
}
