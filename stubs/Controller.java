/*
 * Stand-in for the network controller that asks the decision server for decisions.
 * Run without a build: java stubs/Controller.java HOST PORT
 * Reads flow lines (the nine comma-separated fields of DecisionPacket.toCSVString) from standard
 * input, sends each as one serialized String on its own connection, reads the serialized reply
 * and prints the line with it.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class Controller {
	public static void main(String[] args) throws Exception {
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String flow;
		while((flow = input.readLine())!=null)
		{
			if(flow.isEmpty())
				continue;
			try(Socket socket = new Socket(args[0], Integer.parseInt(args[1])))
			{
				ObjectOutputStream objOutputStream = new ObjectOutputStream(socket.getOutputStream());
				objOutputStream.writeObject(flow);
				objOutputStream.flush();
				ObjectInputStream objInputStream = new ObjectInputStream(socket.getInputStream());
				System.out.println(flow+" "+objInputStream.readObject());
			}
		}
	}
}
