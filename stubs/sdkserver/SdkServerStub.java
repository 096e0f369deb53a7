/*
 * start binds the loopback address, keeps each request body in lastRequest and replies 200 with
 * freshly built JSON; main prints the actual bound port, so 0 picks any free one.
 */
package sdkserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * SDK服务器的简易替身（游戏的服务器不在此重建）：只监听本机，每个调用都回答 code 1、
 * 新的sid与timeout。启动：java -cp target/classes sdkserver.SdkServerStub 端口
 */
public class SdkServerStub {

	/** 最近收到的请求体 */
	public static volatile String lastRequest;

	public static HttpServer start( int port ) throws IOException {
		HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
		server.createContext( "/", exchange -> {
			lastRequest = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
			byte[] reply = ( "{\"code\":1,\"msg\":\"ok\",\"data\":{\"sid\":\"" + UUID.randomUUID() + "\",\"timeout\":1800}}" )
					.getBytes( StandardCharsets.UTF_8 );
			exchange.getResponseHeaders().set( "Content-Type", "application/json;charset=UTF-8" );
			exchange.sendResponseHeaders( 200, reply.length );
			try ( OutputStream out = exchange.getResponseBody() ) {
				out.write( reply );
			}
		} );
		server.start();
		return server;
	}

	public static void main( String[] args ) throws IOException {
		int port = start( Integer.parseInt( args[0] ) ).getAddress().getPort();
		System.out.println( "SDK server stand-in on http://127.0.0.1:" + port + "/" );
	}
}
