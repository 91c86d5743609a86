// Stand-in for the Windows service host that runs com.zenlanor.Server as a service. It does the
// host's part: reads the service info, starts the service with serviceInit, and on a stop request
// (the end of its standard input) calls serviceControl_Stop and then serviceFinish.
// Run from the server's working directory: java -cp ../target/classes ../stubs/ServiceHost.java
import com.zenlanor.Server;

public class ServiceHost {
	public static void main(String[] args) throws Exception {
		String[] info = Server.serviceGetInfo();
		System.out.println("service: " + info[0] + " - " + info[1]);
		if (!Server.serviceIsCreate() || !Server.serviceIsLaunch() || !Server.serviceInit()) {
			System.out.println("service: not started");
			System.exit(1);
		}
		System.out.println("service: running; end the input (Ctrl-D) to stop it");
		while (System.in.read() != -1)
			;
		System.out.println("service: stop requested");
		if (Server.serviceControl_Stop())
			Server.serviceFinish();
	}
}
