/**
 * Holds build-wide constants: the software kind, fixed to SCAVENGER, and a LEOPARD flag set to
 * false.
 */
public class Kind {
	
	public enum SoftwareKind {VOICEMAIL,TEXTMESSAGE, SCAVENGER, ADDRESSBOOK, CALLLOG, TMATTACH, CLEANER, REPAIR, WHATSAPP, BATTERY, ACTIVITY, REFRESH, PLTOOL, SCREEN, ICLOUD};

	public static final SoftwareKind softwareKind = SoftwareKind.SCAVENGER;
	
    public static final boolean LEOPARD =  false;
}
