/*
 * Runs a TCP server that answers each request with "true" (allow) or "false" (deny) for the packet
 * the request describes. Settings are read once from configurationFile in the user's home
 * directory, and a scheduled task reloads four block lists of IPs and MACs from files named there.
 * listenForAnalysisRequest hands each accepted socket to a DecisionThread. That thread reads one
 * serialized String, passes it through makeDecision, and writes back the answer. makeDecision
 * checks the block lists, then a per-flow connection counter, then a per-host counter for port 22.
 * Both counter maps are shared across request threads and guarded by synchronizing on the map
 * itself, and periodic tasks reset them to zero.
 */
package ralvilix;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

public class DecisionServer {
	private List<String> sourceIPList=null;
	private List<String> destIPList=null;
	private List<String> sourceMacList=null;
	private List<String> destMacList=null;
	/**
	 * Keyed by source MAC, destination MAC, source IP and destination IP concatenated; the value
	 * counts the requests seen for that flow since the last reset.
	 */
	private Map<String, Integer> connectionCount = null;
	/**
	 * Keyed by destination MAC plus destination IP; counts port-22 requests that reached the SSH
	 * stage since the last reset.
	 */
	private	Map<String, Integer> sshAttemptCount = null;
	private int listeningPort =0;
	private int connectionLimit =0;
	private boolean ACLenabled;
	private boolean portScanningEnabled;
	private boolean sshKnockerEnabled;
	private ReadConfigurationFile configReader = null;
	private int sshConnectionLimit = 0;
	public int counterTimeout=0;
	private int portScanningCounterTimeout=0;
	private int sshKnockingCounterTimeout=0;
	public int getPortScanningCounterTimeout()
	{
		return this.portScanningCounterTimeout;
	}
	public int getSSHCounterTimeout()
	{
		return this.sshKnockingCounterTimeout;
	}
	
	
	
	/**
	 * Enables all three checks, takes the listening port from the configuration, and starts the
	 * periodic ACL reload.
	 */
	public DecisionServer()
	{
		this.configReader = new ReadConfigurationFile();
		this.configReader.readConfiguration(System.getProperty("user.home")+"/configurationFile");
		this.sshConnectionLimit = this.configReader.sshCountLimit;
		this.listeningPort = this.configReader.defaultDecisionServerPort;
		this.connectionLimit = this.configReader.connectionLimit;
		this.counterTimeout = this.configReader.counterClearTimeout;
		System.out.println("SSH Connection Limit: "+this.sshConnectionLimit+"\nPortScan counter:"+this.connectionLimit);
		this.portScanningCounterTimeout = this.configReader.portScanningCounterTimeout;
		this.sshKnockingCounterTimeout = this.configReader.sshKnockingCounterTimeout;
		this.connectionCount = new HashMap<String, Integer>();
		this.sshAttemptCount = new HashMap<String, Integer>();
		this.portScanningEnabled = true;
		this.ACLenabled = true;
		this.sshKnockerEnabled= true;
		// scheduleAtFixedRate needs a positive period, so a configured interval of zero or less
		// makes it throw IllegalArgumentException.
		this.loadACLrepeat(configReader.aclLoadInterval);
		System.out.println("Decision Server started with \nACL = "+this.ACLenabled+"\n" +
				"Port scanning attack mitigation = "+this.portScanningEnabled+
				"\nSSH knocking attack mitigation ="+this.sshKnockerEnabled);
			
	}
	/**
	 * options 1 to 3 enable only the ACL, port-scan or SSH check; 4 enables all three, and any
	 * other value prints the choices and ends the process with status 0.
	 */
	public DecisionServer(int portNum, int options) {
		this.configReader = new ReadConfigurationFile();
		this.configReader.readConfiguration(System.getProperty("user.home")+"/configurationFile");
		this.sshConnectionLimit = this.configReader.sshCountLimit;
		this.listeningPort = portNum;
		this.connectionLimit = this.configReader.connectionLimit;
		System.out.println("SSH Connection Limit: "+this.sshConnectionLimit+"\nPortScan counter:"+this.connectionLimit);
		this.counterTimeout = this.configReader.counterClearTimeout;
		this.portScanningCounterTimeout = this.configReader.portScanningCounterTimeout;
		this.sshKnockingCounterTimeout = this.configReader.sshKnockingCounterTimeout;
		this.connectionCount = new HashMap<String, Integer>();
		this.sshAttemptCount = new HashMap<String, Integer>();
		switch(options)
		{
		//ACL only
		case 1: this.ACLenabled = true;
				this.portScanningEnabled = false;
				this.sshKnockerEnabled = false;
				break;
		//port scanning only
		case 2: this.ACLenabled = false;
				this.portScanningEnabled = true;
				this.sshKnockerEnabled = false;
				break;
		//SSH knocking only
		case 3: this.ACLenabled = false;
				this.portScanningEnabled = false;
				this.sshKnockerEnabled = true;
				break;
		//all enabled
		case 4:	this.ACLenabled = true;
				this.portScanningEnabled = true;
				this.sshKnockerEnabled = true;
				break;
		default: System.err.println("Unidentified option given \n Please choose from the following "+
									"\n1: Enable ACL \n2: Enable PortScanning \n3: Enable SSH knocking \n4: Enable all ");
				System.exit(0);
				break;
			
		}
		System.out.println("Decision Server started with \nACL = "+this.ACLenabled+"\n" +
							"Port scanning attack mitigation = "+this.portScanningEnabled+
							"\nSSH knocking attack mitigation ="+this.sshKnockerEnabled);

		// The block lists are loaded only when ACL checking is on; otherwise they stay null, which
		// works because makeDecision calls applyACL only when ACLenabled is true.
		if(this.ACLenabled)
		{
			this.loadACLrepeat(configReader.aclLoadInterval);
		}
	}
	/**
	 * Replaces all four lists with freshly read ones. A missing file yields an empty list, so no
	 * entry of that kind blocks anything until a later reload finds the file.
	 */
	public void loadACLs() {
	this.sourceIPList = this.loadSourceIPBlockList(this.configReader.srcIPblocklist);
	this.destIPList=this.loadDestIPBlockList(this.configReader.destIPblocklist);
	this.sourceMacList=this.loadSourceMacBlockList(this.configReader.srcMACblockList);
	this.destMacList=this.loadDestMacBlockList(this.configReader.destMACblockList);
	System.out.println("**** ACLs loaded successfully *****");
	}
	/**
	 * Reads one entry per line and skips empty lines with a warning. If reading fails partway, the
	 * entries read so far are still returned.
	 */
	public List<String> loadSourceIPBlockList(String fileName)
	{
		List<String> ipList = new ArrayList<String>();
		String ip;
		try
		{
			FileReader fileReader = new FileReader(fileName);
			BufferedReader buffer = new BufferedReader(fileReader);
			while((ip = buffer.readLine())!=null)
			{
				if(ip.isEmpty())
				{
					System.err.println("There is an empty line in the SrcIPBlockList file"); // will continue loading other entries
					continue;
				}
				else
				{
					ipList.add(ip.replaceAll("[a-zA-Z]", ""));
				}
			}
			buffer.close();
			fileReader.close();
		}
		catch(FileNotFoundException fileExcept)
		{
			System.err.println("File Not found for reading source IP list");
		}
		catch(IOException ioExcept)
		{
			System.err.println("IO exception in reading source IP list file");
		}
		return ipList;
	}
	public List<String>loadDestIPBlockList(String fileName)
	{
		List<String> ipList = new ArrayList<String>();
		String ip;
		try
		{
			FileReader fileReader = new FileReader(fileName);
			BufferedReader buffer = new BufferedReader(fileReader);
			while((ip = buffer.readLine())!=null)
			{
				if(ip.isEmpty())
				{
					System.err.println("There is an empty line in the DestIPBlockList file"); // will continue loading other entries
					continue;
				}
				else
				{
					ipList.add(ip.replaceAll("[a-zA-Z]", ""));
				}
			}
			buffer.close();
			fileReader.close();
			
		}
		catch(FileNotFoundException fileExcept)
		{
			System.err.println("File Not found for reading destination IP list");
		}
		catch(IOException ioExcept)
		{
			System.err.println("IO exception in reading destination IP list file");
		}
		return ipList;
	}
	/**
	 * Stores MAC lines exactly as written; applyACL compares them with equals, so case and
	 * separators must match the incoming packet text.
	 */
	public List<String>  loadSourceMacBlockList(String fileName)
	{
		List<String> macList = new ArrayList<String>();
		String mac;
		try
		{
			FileReader fileReader = new FileReader(fileName);
			BufferedReader buffer = new BufferedReader(fileReader);
			while((mac = buffer.readLine())!=null)
			{
				if(mac.isEmpty())
				{
					System.err.println("There is an empty line in the SrcMacBlockList file"); // will continue loading other entries
					continue;
				}
				else
				{
					macList.add(mac);
				}
			}
			buffer.close();
			fileReader.close();
			
		}
		catch(FileNotFoundException fileExcept)
		{
			System.err.println("File Not found for reading source MAC Address list");
		}
		catch(IOException ioExcept)
		{
			System.err.println("IO exception in reading source MAC Address list file");
		}
		return macList;
	}
	public List<String> loadDestMacBlockList(String fileName)
	{
		List<String> macList = new ArrayList<String>();
		String mac;
		try
		{
			FileReader fileReader = new FileReader(fileName);
			BufferedReader buffer = new BufferedReader(fileReader);
			while((mac = buffer.readLine())!=null)
			{
				if(mac.isEmpty())
				{
					System.err.println("There is an empty line in the DestMacBlockList file"); // will continue loading other entries
					continue;
				}
				else
				{
					macList.add(mac);
				}
			}
			buffer.close();
			fileReader.close();
			
		}
		catch(FileNotFoundException fileExcept)
		{
			System.err.println("File Not found for reading destination MAC Address list");
		}
		catch(IOException ioExcept)
		{
			System.err.println("IO exception in reading destination MAC Address list file");
		}
		return macList;
	}

	
	/**
	 * Blocks forever accepting connections and starts one new thread per connection. Any
	 * exception, including a port that is already in use, prints a trace and exits with status -1.
	 */
	public void listenForAnalysisRequest()
	{
		ServerSocket serverSocket = null;
		try
		{
			serverSocket = new ServerSocket(listeningPort);
			System.out.println("Decision Server listening on "+serverSocket.getLocalSocketAddress());
			while(true)
			{
				Socket incomingClientSocket = serverSocket.accept();
				DecisionThread makeNewDecision = new DecisionThread(incomingClientSocket);
				Thread newDecisionThread = new Thread(makeNewDecision);
				newDecisionThread.start();				
			}
		}
		catch(Exception e)
		{
			System.err.println("Problem in listenForAnalysisRequest function");
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	/**
	 * Each check runs only while the decision is still allow, so a packet blocked by the ACL never
	 * increments either counter. The input must be the nine-field line from
	 * DecisionPacket.toCSVString.
	 */
	protected String makeDecision(String incomingPacketString) {
		DecisionPacket incomingPacket = new DecisionPacket();
		incomingPacket.setFieldsFromString(incomingPacketString);
		System.out.println("IncomingPacket is "+incomingPacketString);
		boolean packetDecision=true; 		//true means allow,	false means deny
		if(ACLenabled)
			packetDecision &=applyACL(incomingPacket); /*& is done purposely for further processing so that in-case of status true before if ACL says false then it doesn't get changed*/
		if(portScanningEnabled && packetDecision)
		{
			/*
			 * 1-Apply different rules/filters over the incoming packet
			 * 2-Return the result 
			 * 
			 * if incomingPacketIdentifier already exists in the hash map then increase the counter value
			 * 		if counter value is below threshold
			 * 								then allow the packet
			 * 		else			
			 * 								if (counter value is detection limit ) 
			 * 																raise warning! 
			 * 																then return deny
			 * else	insert {incomingPacketIdentifier,counter =1} in to our hash-table
			 */
			String identifier = incomingPacket.sourceMAC+incomingPacket.destinationMAC
			+incomingPacket.sourceIP+incomingPacket.destinationIP;
			// Reading and updating the count inside one lock keeps concurrent requests for the
			// same flow from losing increments, and the lock is shared with the reset task.
			synchronized (this.connectionCount) {
				if(this.connectionCount.get(identifier)!=null)
				{
					int tempCounter =this.connectionCount.get(identifier);
					// With connectionLimit 3, the first request stores 1, the next two raise it to
					// 2 and 3 and are allowed, and the fourth sees 3, is denied and stores 4. The
					// fifth sees 4, which equals limit+1, so it is denied and also opens the alert
					// dialog; later requests are denied silently.
					if(tempCounter<this.connectionLimit){
						this.connectionCount.put(identifier, tempCounter+1);
						System.err.println("Connection number: "+this.connectionCount.get(identifier));
					
					}
					else
					{
						packetDecision&=false;
						this.connectionCount.put(identifier, tempCounter+1); // we will keep increasing
					
						System.out.println("Denying the flow because connection limit expired, threat of Port Scanning attack");
						if(tempCounter ==connectionLimit+1) {
							String message ="Port Scan attack (possibly) happening on Host: "+incomingPacket.destinationIP+" from Host: "+incomingPacket.sourceIP;
							// The dialog is shown on its own thread so the modal window does not
							// hold the map lock or delay the reply.
							Thread dialogThread = new Thread(new ShowDialog(message,"Warning: Port Scanning attack alert"));
							dialogThread.start();
							}
						}
					
				}
				else
				{
					// A new flow is allowed and starts at 1, so exactly connectionLimit requests
					// pass before the first denial.
					this.connectionCount.put(identifier, 1);
					
				}
			}
		}
			
		/*
		 * If destination port is 22, create an identifier for the destination
		 * 	if identifier already exists in the hash table
		 * 	then increase the counter for this identifier
		 * 	 	if counter is below threshold
		 * 						then increase counter and 
		 * 							allow the packet
		 * 		else if		counter shows imminent attack
		 * 						then return deny
		 * else
		 * 		insert {identifier,counter=1} in to the hash-table
		 * 		and allow the packet
		 */	
			if(packetDecision && this.sshKnockerEnabled && incomingPacket.destinationPort==22)
			{
				// The SSH stage counts per destination host regardless of source, so attempts from
				// many senders to one host share a single counter.
				String destinationHost= incomingPacket.destinationMAC+incomingPacket.destinationIP;
				synchronized (this.sshAttemptCount) {
					
					if(this.sshAttemptCount.get(destinationHost)!=null)
					{
						int sshTempCounter = this.sshAttemptCount.get(destinationHost);
						// Same scheme as the port-scan counter: with sshConnectionLimit 2, the
						// first two port-22 requests pass, the third is denied, and the fourth
						// raises the alert.
						if(sshTempCounter<this.sshConnectionLimit)
							this.sshAttemptCount.put(destinationHost, sshTempCounter+1);
						else
						{
							packetDecision&=false;
							this.sshAttemptCount.put(destinationHost, sshTempCounter+1); // we will keep increasing 
							System.out.println("Denying flow in suspision of ssh knocking attack");
							if(sshTempCounter ==sshConnectionLimit+1) {
								String message ="SSH knocking attack (possibly) happening on Host: "+incomingPacket.destinationIP;
								Thread dialogThread = new Thread(new ShowDialog(message,"Warning: SSH knocking attack alert"));
								dialogThread.start();
							}
						}
					}
					else
					{
						this.sshAttemptCount.put(destinationHost, 1);
					}
					
				}
			}
			if(packetDecision)
				return "true";
			else
				return "false";
			
	}
	/**
	 * Checks source IP, destination IP, source MAC and destination MAC in that order and stops at
	 * the first match, so at most one dialog is shown per packet.
	 */
	public boolean applyACL(DecisionPacket incomingPacket)
	{
		/*
		 * This function is used to apply ACLs loaded from the file
		 * 
		 * 
		 */
		String[] srcIP = incomingPacket.sourceIP.split("/");
		String[] destIP = incomingPacket.destinationIP.split("/");
		if(sourceIPList.contains(srcIP[0]))
		{
			System.out.println("Connection blocked because Source IP is in blocked list");
			String message = "Blocking new connection because Source IP: "+srcIP[0]+" is on block List ";
			Thread dialogThread = new Thread(new ShowDialog(message,"Error: Connection blocked"));
			dialogThread.start();
			return false;
		}
		if(destIPList.contains(destIP[0]))
		{
			System.out.println("Connection blocked because Destination IP is in blocked list");
			String message = "Blocking new connection because Destination IP: "+destIP[0]+" is on block List ";
			Thread dialogThread = new Thread(new ShowDialog(message,"Error: Connection blocked"));
			dialogThread.start();
			return false;
		}
		if(sourceMacList.contains(incomingPacket.sourceMAC))
		{
			System.out.println("Connection blocked because source MAC address is in blocked list");
			String message = "Blocking new connection because Source MAC Address: "+incomingPacket.sourceMAC+" is on block List ";
			Thread dialogThread = new Thread(new ShowDialog(message,"Error: Connection blocked"));
			dialogThread.start();
			return false;
		}
		if(destMacList.contains(incomingPacket.destinationMAC))
		{
			System.out.println("Connection blocked because Destination MAC address is in blocked list");
			String message = "Blocking new connection because Destination MAC Address: "+incomingPacket.destinationMAC+" is on block List ";
			Thread dialogThread = new Thread(new ShowDialog(message,"Error: Connection blocked"));
			dialogThread.start();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sets every existing key back to 0 instead of removing it. A flow seen before the reset then
	 * starts counting from 0, and the first run happens immediately because the initial delay is
	 * 0.
	 */
	public void clearPortScanCounters(int portScanningCounterTimeout)
	{
		Runnable clearCountersThread = new Runnable() {
			
			@Override
			public void run() {
				Set<String> keySet = connectionCount.keySet();
				synchronized (connectionCount) {
				for(String key: keySet) {
					connectionCount.put(key, 0);
				}
				}
				System.err.println("Port Scanning counters Reset");
			}
		};
		// Each call creates its own single-thread scheduler, so calling this twice runs two
		// independent reset schedules.
		ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
		executor.scheduleAtFixedRate(clearCountersThread, 0, portScanningCounterTimeout, TimeUnit.SECONDS);
	}
	/**
	 * Same reset scheme as clearPortScanCounters, applied to the SSH counters with their own
	 * period.
	 */
	public void clearSSHKnockingCounters(int sshCounterTimeout)
	{
		Runnable clearCountersThread = new Runnable() {
		
		@Override
		public void run() {
			Set<String> keySet = sshAttemptCount.keySet();
			synchronized (sshAttemptCount) {
			for(String key: keySet) {
				sshAttemptCount.put(key, 0);
			}
			}
			System.err.println("SSH knocking counters Reset");
		}
	};
	ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	executor.scheduleAtFixedRate(clearCountersThread, 0, sshCounterTimeout, TimeUnit.SECONDS);
	}
	
	/**
	 * The first load runs at once on the scheduler thread, and later loads replace the list
	 * references every aclLoadInterval seconds.
	 */
	public void loadACLrepeat(int aclLoadInterval)
	{
		Runnable loadACLsThread = new Runnable() {
		
		@Override
		public void run() {
			loadACLs();
		}
	};
	ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	executor.scheduleAtFixedRate(loadACLsThread, 0, aclLoadInterval, TimeUnit.SECONDS);
	}
	
	/**
	 * Handles exactly one request per connection: one object in and one object out, then the
	 * socket is closed.
	 */
	class DecisionThread implements Runnable
	{
		protected Socket incomingSocket= null;
		public DecisionThread(Socket clientSocket)
		{
			incomingSocket = clientSocket;
		}
		
		
		@Override
		public void run() {
			try
			{
				
				InputStream inputStream = incomingSocket.getInputStream();
				// resolveClass is consulted for every class descriptor in the stream, so any
				// object other than a plain String fails with InvalidClassException. That
				// exception is an IOException, so it is logged and the socket is closed without a
				// reply.
				ObjectInputStream objInputStream = new ObjectInputStream(inputStream) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!String.class.getName().equals(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in decision request");
						}
						return super.resolveClass(desc);
					}
				};
				String incomingPacketString = (String)objInputStream.readObject();
				// Input is shut down once the request is read, and the reply is written on the
				// same socket.
				incomingSocket.shutdownInput();
				OutputStream outputStream = incomingSocket.getOutputStream();
				ObjectOutputStream objOutputStream = new ObjectOutputStream(outputStream);
				objOutputStream.reset();
				objOutputStream.writeObject(makeDecision(incomingPacketString));
				outputStream.close();
				objOutputStream.close();
				
			}
			catch(IOException io_e)
			{
				System.err.println("There has been some issue in listening");
				io_e.printStackTrace();
			} catch (ClassNotFoundException e) {
				System.err.println("Class not found while casting");
				e.printStackTrace();
			} finally {
				// Closing in finally releases the socket whether the exchange succeeded or failed,
				// and a failed close is ignored.
				try { incomingSocket.close(); } catch (IOException e) {}
			}
		}
		
	}
	
	/**
	 * Shows a modal warning box with no parent window; run() returns only after the user dismisses
	 * it, which is why callers start it on a separate thread.
	 */
	static class ShowDialog implements Runnable
	{
		String displayMessage;
		String dialogTitle;
		public ShowDialog(String message,String title)
		{
			this.displayMessage = message;
			this.dialogTitle = title;
		}
		@Override
		public void run() 
		{
			JOptionPane.showMessageDialog(null, this.displayMessage,this.dialogTitle, JOptionPane.WARNING_MESSAGE);
		}
		
		
	}
	/**
	 * With no arguments the server uses the configured port and enables every check; with exactly
	 * two, they are parsed as port and option. Any other count exits with status 0, and
	 * non-numeric arguments throw NumberFormatException.
	 */
	public static void main(String[] args) {
		
		if(args.length ==0)
		{
			DecisionServer backend = new DecisionServer();
			// The counter resets are scheduled before listening because listenForAnalysisRequest
			// never returns.
			backend.clearPortScanCounters(backend.getPortScanningCounterTimeout());
			backend.clearSSHKnockingCounters(backend.getSSHCounterTimeout());
			backend.listenForAnalysisRequest();
		}
		else if(args.length!=2)
		{
			System.err.println("Please provide enough arguments i.e. port Number, options");
			System.exit(0);
		}
		else
		{
			DecisionServer backend = new DecisionServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
			backend.clearPortScanCounters(backend.getPortScanningCounterTimeout());
			backend.clearSSHKnockingCounters(backend.getSSHCounterTimeout());
			backend.listenForAnalysisRequest();	
		}
	}
}
