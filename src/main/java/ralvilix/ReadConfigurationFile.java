package ralvilix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

//Loading of the configuration file and setting configurable parameters
public class ReadConfigurationFile {
    //Variables to store configurable parameters
    public String cloudIP=null;
    /**
     * A char holds 0 to 65535, the port range; this default stays if the file has no such key.
     */
    public char cloudPortNumber =16001;
    public String srcIPblocklist ="";
    public String destIPblocklist ="";
    public String srcMACblockList="";
    public String destMACblockList="";
    public String policyFile =null;
    public int connectionLimit=0;
    public char defaultDecisionServerPort=15001;     //***Cross-check this value
    public String subnetMask=null;
    public int counterClearTimeout = 0;
    public int policyWriteInterval=0;
    public int sshCountLimit=0;
    public int portScanningCounterTimeout=0;
    public int sshKnockingCounterTimeout=0;
    public int aclLoadInterval=0;

    //function to read parameters from the configuration file
    public void readConfiguration(String configfilePath)
    {
        try
        {
            //Reading configuration file
            BufferedReader configReader = new BufferedReader(new FileReader(configfilePath));

            String newLine=null;
            //Reading parameter from configuration file line by line
            while((newLine = configReader.readLine())!=null)
            {

                // Only lines starting with "#" are skipped; a blank line or a key with no value
                // reaches the default case and only prints the warning, so its field keeps its
                // default.
                if(!newLine.startsWith("#")) {
                    //Read the parameter line and extract key value pairs
                    String[] lineParam = (newLine.replaceAll("\\s+", "")).split("=");
                    // Keys are compared after removing whitespace and non-word characters and
                    // uppercasing, so "Cloud IP" and "cloud-ip" both match CLOUDIP, but "cloud_ip"
                    // keeps its underscore and falls to the default case.
                    switch (lineParam.length < 2 ? "" : (lineParam[0].replaceAll("\\s+|\\W", "")).toUpperCase()) {
                        //Constant parameters
                        case "SUBNETMASK":
                            //Subnet mask
                            subnetMask = lineParam[1];
                            break;
                        case "CLOUDPORTNUMBER":
                            // Non-word characters are removed before parsing, so "-5" reads as 5;
                            // the char cast keeps the low 16 bits, e.g. 70000 becomes 4464.
                            cloudPortNumber = (char) Integer.parseInt(lineParam[1].replaceAll("\\W", ""));
                            break;
                        case "CLOUDIP":
                            cloudIP = lineParam[1];
                            break;
                        case "DEFAULTDECISIONSERVERPORT":
                            defaultDecisionServerPort = (char) Integer.parseInt(lineParam[1].replaceAll("\\W", ""));
                            break;

                        //Parameters to be inserted into the access control module
                        //i.e. starting up points
                        case "SRCIPBLOCKLIST":
                            //String indicating ip blocklist file name
                            srcIPblocklist = lineParam[1];
                            break;
                        case "DESTIPBLOCKLIST":
                            //String indicating the dest IP block list file name
                            destIPblocklist = lineParam[1];
                            break;
                        case "SRCMACBLOCKLIST":
                            //String MAC block list filename
                            srcMACblockList = lineParam[1];
                            break;
                        case "DESTMACBLOCKLIST":
                            //String destination MAC block list filename
                            destMACblockList = lineParam[1];
                            break;
                        case "POLICYFILENAME":
                            //String ACL policy file name
                            policyFile = lineParam[1];
                            break;

                        //Dynamic parameters maintained by threat detection module
                        //The numbers represent the starting state of the system
                        case "CONNECTIONLIMIT":
                            // Numeric fields stay 0 when their key is absent.
                            connectionLimit = Integer.parseInt(lineParam[1].replaceAll("\\W", ""));
                            break;
                        // The file key differs from the field name here and in the SSH cases
                        // below.
                        case "COUNTERTIMEOUT":
                            counterClearTimeout = Integer.parseInt(lineParam[1].replaceAll("\\W", ""));
                            break;
                        case "POLICYWRITEINTERVAL":
                            policyWriteInterval = Integer.parseInt(lineParam[1].replaceAll("\\W", ""));
                            break;
                        case "SSHCONNECTIONLIMIT":
                            sshCountLimit = Integer.parseInt(lineParam[1].replaceAll("\\W", ""));
                            break;
                        case "PORTSCANNINGCOUNTERTIMEOUT":
                            portScanningCounterTimeout = Integer.parseInt(lineParam[1].replaceAll("\\W", ""));
                            break;
                        case "SSHCOUNTERTIMEOUT":
                            sshKnockingCounterTimeout = Integer.parseInt(lineParam[1].replaceAll("\\W", ""));
                            break;
                        case "ACLLOADINTERVAL":
                            aclLoadInterval = Integer.parseInt(lineParam[1].replaceAll("\\W", ""));
                            break;
                        default:
                            // Unknown keys only warn; reading continues with the next line.
                            System.err.println("Invalid Parameter: Please check the configuration file once again");
                            break;
                    }
                }
            }
            //Close file stream
            configReader.close();

        } catch (IOException e) {
            System.err.println("Problem while reading from the configuration file");
            // Any read failure ends the process with status -1, with fields read so far already set.
            System.exit(-1);
        }
    }
}
