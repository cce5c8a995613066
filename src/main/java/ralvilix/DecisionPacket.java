/*
 * Holds the header fields of one packet described by a decision request, and converts them to and
 * from a comma-separated line. toCSVString writes nine fields in a fixed order and
 * setFieldsFromString reads them back in that same order, so the two must change together.
 * generateIdentifier folds the same fields into one int, and toString gives a multi-line dump for
 * logging. The private generators draw random addresses and numbers from one Random per instance
 * and format them as dotted or colon-separated text.
 */
package ralvilix;

import java.util.Random;

public class DecisionPacket {
	private Random random=new Random();
	public String sourceMAC, destinationMAC;
	public int ethernetType;
	public String sourceIP, destinationIP;
	public int sourcePort, destinationPort, incomingPort;
	/**
	 * vlanID is a char, so toString and toCSVString append it as a character rather than a number,
	 * and setFieldsFromString takes back only the first character of its field.
	 */
	public char vlanID;
	
	/**
	 * Every field starts as an all-zero address or zero number, so none is null;
	 * generateIdentifier calls hashCode on the four string fields and would throw on a null one.
	 */
	public DecisionPacket()
	{
		sourceMAC	= "00:00:00:00:00:00";
		destinationMAC	= "00:00:00:00:00:00";
		ethernetType	= 0;
		sourceIP	= "0.0.0.0";
		destinationIP	= "0.0.0.0";
		sourcePort	= 0; 
		destinationPort	= 0;
		incomingPort	= 0;
		vlanID	= 0;
	}
	
	/**
	 * Copies the nine header fields one by one; the copy keeps its own Random because that field
	 * is initialized separately for each instance.
	 */
	public DecisionPacket(DecisionPacket argument)
	{
		sourceMAC	=argument.sourceMAC;
		destinationMAC	= argument.destinationMAC;
		ethernetType	= argument.ethernetType;
		sourceIP	= argument.sourceIP;
		destinationIP	= argument.destinationIP;
		sourcePort	= argument.sourcePort; 
		destinationPort	= argument.destinationPort;
		incomingPort	= argument.incomingPort;
		vlanID	= argument.vlanID;
	}
	
	/*
	 * Private function to generate the IP address randomly
	 */
	private String ipGenerator()
	{
		/*
		 * We will generate four random numbers for each octet of the IP address
		 */
		int octet1 = Math.abs(random.nextInt())>>24 & 0xff; 
		// Shifting right and then masking keeps one byte. For a non-negative int bit 31 is zero,
		// so octet1 falls in 0..127, while octet2 and octet3 cover 0..255. In octet4 the remainder
		// of a negative int lies in -255..0, so taking the absolute value afterwards still gives
		// 0..255.
		int octet2 = Math.abs(random.nextInt())>>16 & 0xff;
		int octet3 = Math.abs(random.nextInt())>>8 & 0xff;
		int octet4 = Math.abs(random.nextInt() % 256);
		StringBuilder ip_addr = new StringBuilder();
		String octet_str1 = Integer.toString(octet1)+".";
		String octet_str2 = Integer.toString(octet2)+".";
		String octet_str3 = Integer.toString(octet3)+".";
		String octet_str4 = Integer.toString(octet4);
		ip_addr.append(octet_str1).append(octet_str2).append(octet_str3).append(octet_str4);
		
		return ip_addr.toString();
	}
	
	private int[] decodeIPAddress(String ipAddr)
	{
		int ip[] = new int[4];
		String ip_str[] = ipAddr.split("\\.");
		for(int i=0;i<ip_str.length; i++)
		{
			ip[i] = Integer.parseInt(ip_str[i]);
		}
		return ip;
	}
	
	private int portGenerator()
	{
		return ((Math.abs(random.nextInt())%65535)+1); //get one random port number from 1- 65535
	}
	
	private int vlanGenerator()
	{
		return ((Math.abs(random.nextInt()) %65535) + 1); //get one random vlan number from 1-65535
	}
	
	/*
	 * Private function to generate the MAC address randomly
	 */
	private String macGenerator()
	{
		byte macAddress[] = new byte[6]; 
		random.nextBytes(macAddress);
		StringBuilder mac = new StringBuilder();
		for (byte data: macAddress)
		{
			if (mac.length() > 0)
			{
				mac.append(":");
			}
			// With %02x a Byte is printed as unsigned, so -1 becomes "ff" and each byte takes
			// exactly two hex digits; the colon is added only before the second and later bytes.
			mac.append(String.format("%02x", data));
		}
		return mac.toString();
	}
	
	/*
	 * 
	 * We can convert the packet to a string for debugging purpose
	 */
	public String toString()
	{
		// Uses the platform line separator and prints only the addresses, the incoming port and
		// the VLAN, leaving out ethernetType and the source and destination ports.
		String NEW_LINE = System.getProperty("line.separator");
		return new StringBuilder(
									"Source MAC: ").append(this.sourceMAC)
														.append(NEW_LINE)								
										.append("Destination MAC: ").append(this.destinationMAC)
																		.append(NEW_LINE)
																		.append("Source IP-Address: ")
																		.append(this.sourceIP)
																		.append(NEW_LINE)
																		.append("Destination IP Address: ")
																		.append(this.destinationIP)
																		.append(NEW_LINE)
																		.append("Port: ")
																		.append(this.incomingPort)
																		.append(NEW_LINE)
																		.append("Vlan ID: ")
																		.append(this.vlanID)
																		.toString();
				
	}
	
	public String toCSVString()
	{
		// This order is the line format that setFieldsFromString parses and
		// DecisionServer.makeDecision receives; a value containing a comma would shift every later
		// field.
		return new StringBuilder()
				.append(this.sourceMAC).append(",")
		.append(this.destinationMAC).append(",")
		.append(this.ethernetType).append(",")
		.append(this.sourceIP).append(",")
		.append(this.destinationIP).append(",")
		.append(this.sourcePort).append(",")
		.append(this.destinationPort).append(",")
		.append(this.incomingPort).append(",")
		.append(this.vlanID)
		.toString();
	}
	
	/**
	 * Expects the nine fields in toCSVString order. Fewer fields throw
	 * ArrayIndexOutOfBoundsException, and a non-numeric ethernet type, port or incoming port
	 * throws NumberFormatException.
	 */
	public void setFieldsFromString(String csvString)
	{
		String fields[] = csvString.split(",");
		this.sourceMAC = fields[0];
		this.destinationMAC = fields[1];
		this.ethernetType = Integer.parseInt(fields[2]);
		this.sourceIP = fields[3];
		this.destinationIP = fields[4];
		this.sourcePort = Integer.parseInt(fields[5]);
		this.destinationPort = Integer.parseInt(fields[6]);
		this.incomingPort = Integer.parseInt(fields[7]);
		this.vlanID = fields[8].charAt(0);
	}
	
	public int generateIdentifier() {
		// Mixes the fields polynomially: each step multiplies the running value by 3541 and adds
		// the next field, with int overflow wrapping, so equal field values give the same id.
		// vlanID is added both at the start and at the end.
		int prime = 3541;
		int id=1554874502;
		
		id = prime*id + sourceMAC.hashCode();
		id = prime*id + destinationMAC.hashCode();
		id = prime*id + vlanID;
		id = prime*id + sourceIP.hashCode();
		id = prime*id + destinationIP.hashCode();
		id = prime*id + sourcePort;
		id = prime*id + destinationPort;
		id = prime*id + incomingPort;
		id = prime*id + vlanID; 
		// A negative wrapped result is multiplied by 17117, wrapping again, and then made
		// absolute.
		if(id<0) 
		{
			id *=17117;
			id  =Math.abs(id);
		}
		return id;
	}
	
}
