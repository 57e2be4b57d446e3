/*
 * Runs a line-based text console on the loopback address. run blocks the calling thread until the
 * server channel closes, then shuts down both event loop groups. Each received line is lowercased,
 * replaced by its alias if one maps to a non-empty string, and split on spaces. It is then sent to
 * the registered command named by the first word, and that command's collected output goes back to
 * the client before the buffer is reset.
 */
package com.evmeren.qmy.console;

import java.nio.charset.StandardCharsets;

import com.evmeren.front.download.GlobalResource;
import com.evmeren.qmy.console.command.CommandModel;
import com.evmeren.qmy.util.SiteInfo;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TELNET管理控制台:监听127.0.0.1:consolePort,每行一条指令,回显写回该客户端
 */
public class NettyConsoleConfig {

	private static final Logger log = LoggerFactory.getLogger(NettyConsoleConfig.class);

	public void run() {
		// With one accepting thread and one worker thread, every client line is handled on that
		// single worker.
		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
		EventLoopGroup workerGroup = new NioEventLoopGroup(1);
		try {
			ServerBootstrap bootstrap = new ServerBootstrap();
			bootstrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class).childHandler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) {
					// Frames end at a line break and may be at most 1024 bytes. They are decoded
					// from UTF-8, and replies are encoded as UTF-8.
					ch.pipeline().addLast(new LineBasedFrameDecoder(1024), new StringDecoder(StandardCharsets.UTF_8),
							new StringEncoder(StandardCharsets.UTF_8), new ConsoleHandler());
				}
			});
			// This call blocks until the server channel closes. A bind failure is logged, and the
			// groups are still shut down in finally.
			bootstrap.bind("127.0.0.1", SiteInfo.consolePort).sync().channel().closeFuture().sync();
		} catch (Exception e) {
			log.error("【配置】TELNET控制台端口[{}]开启失败", SiteInfo.consolePort, e);
		} finally {
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}

	/** 与VncTypeInCommandHandler相同的指令处理:小写、别名、按空格拆分、执行、取回显 */
	private static class ConsoleHandler extends SimpleChannelInboundHandler<String> {

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, String msg) {
			String request = msg.toLowerCase();
			log.info("【输入】收到控制指令:" + request + " \n");
			// An alias that maps to null or an empty string leaves the request unchanged.
			if (GlobalResource.aliasCommand.get(request) != null && !GlobalResource.aliasCommand.get(request).isEmpty()) {
				request = GlobalResource.aliasCommand.get(request);
			}
			// The line is split on single spaces, so repeated spaces produce empty arguments.
			String[] cmds = request.split(" ");
			CommandModel model = GlobalResource.commands.get(cmds[0]);
			String response;
			if (model != null) {
				// 指令对象全局共用,同一时刻只执行一条
				synchronized (model) {
					try {
						model.function(cmds);
						// The output is read after function returns. The finally block then
						// replaces the buffer so the next run starts empty, even after an
						// exception.
						response = model.getCommandReturn().toString();
					} catch (Exception e) {
						log.error("【输入】执行控制指令[{}]出错", request, e);
						// On failure the client gets the exception text instead of any partial
						// output.
						response = "指令执行出错:" + e + "\r\n";
					} finally {
						model.setCommandReturn(new StringBuffer());
					}
				}
			} else {
				response = "不识别的指令,参考help指令.  \r\n";
			}
			ctx.writeAndFlush(response);
		}
	}
}
