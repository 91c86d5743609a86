// Stand-in for the marketplace web service (MWS) that com.zenlanor.MWS calls. It answers from a
// tab-separated inventory file (first line: column names; first column: SellerSKU):
//   Action=getinv                 the inventory as tab-separated text
//   Action=ListInventorySupply    the rows as XML, only those whose SellerSKU is the sku parameter
//                                 when it is given
//   any other Action              an MWS-style XML error, status 400
// Run: java stubs/MWSStandIn.java <port> <inventory file>, e.g. 8089 stubs/inventory.tsv
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MWSStandIn {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String inventory = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> answer(ex, inventory));
		server.start();
		System.out.println("MWS stand-in on 127.0.0.1:" + port + ", inventory " + inventory);
	}

	static void answer(HttpExchange ex, String inventory) throws java.io.IOException {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; )
			body.write(b, 0, n);
		String form = (query == null ? "" : query + "&") + body.toString("UTF-8");
		for (String kv : form.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
		// Unlike MWS, which refuses a request without a valid signature, this stub checks no keys
		// or signature and answers on the Action alone.
		String action = p.getOrDefault("Action", "");
		System.out.println("request " + p);
		List<String> rows = Files.readAllLines(Paths.get(inventory), StandardCharsets.UTF_8);
		String requestId = UUID.randomUUID().toString();
		int status = 200;
		String type = "text/xml";
		StringBuilder out = new StringBuilder();
		if (action.equals("getinv")) {
			type = "text/plain";
			for (String row : rows)
				out.append(row).append('\n');
		} else if (action.equals("ListInventorySupply")) {
			String[] names = rows.get(0).split("\t");
			out.append("<?xml version=\"1.0\"?>\n<ListInventorySupplyResponse><ListInventorySupplyResult><InventorySupplyList>\n");
			for (String row : rows.subList(1, rows.size())) {
				String[] cols = row.split("\t");
				// Rows are picked by a plain sku parameter, whereas MWS's ListInventorySupply
				// takes the SKUs as a numbered list (SellerSkus.member.1 and on).
				if (p.containsKey("sku") && !cols[0].equals(p.get("sku")))
					continue;
				out.append("<member>");
				for (int i = 0; i < names.length && i < cols.length; i++)
					out.append('<').append(names[i]).append('>').append(xml(cols[i])).append("</").append(names[i]).append('>');
				out.append("</member>\n");
			}
			out.append("</InventorySupplyList></ListInventorySupplyResult>\n<ResponseMetadata><RequestId>")
				.append(requestId).append("</RequestId></ResponseMetadata></ListInventorySupplyResponse>\n");
		} else {
			status = 400;
			out.append("<?xml version=\"1.0\"?>\n<ErrorResponse><Error><Type>Sender</Type><Code>InvalidParameterValue</Code><Message>")
				.append(xml("Invalid Action: " + action)).append("</Message></Error><RequestID>").append(requestId)
				.append("</RequestID></ErrorResponse>\n");
		}
		byte[] reply = out.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, reply.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(reply);
		}
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
