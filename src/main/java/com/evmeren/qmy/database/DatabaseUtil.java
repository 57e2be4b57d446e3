/*
 * Loads database settings once, when the class is first initialized, from database.properties in a
 * config directory beside the classpath root, and turns them into a Druid connection pool bean and
 * a JdbcTemplate bean over that pool. The static fields are filled only by the static block, so
 * both bean methods build from whatever it managed to load. getConnection borrows one pooled
 * connection and, when that succeeds, also calls the JdbcTemplate method.
 */
package com.evmeren.qmy.database;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidPooledConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据库连接池
 * 
 */
@Configuration
public class DatabaseUtil {
	//日志
	private static final Logger log = LoggerFactory.getLogger(DatabaseUtil.class);
	//数据库地址
	static private String url = null;
	static private String user = null;
	static private String pwd = null;
	static private String driver = null;
	/**
	 * Kept as a string and parsed only in getDataSource, so the default of 200 applies whenever
	 * the property is absent or empty.
	 */
	static private String maxActive = "200";
	static { 
		URL base = DatabaseUtil.class.getResource("/");
		String configPath;
		try {
			// The path is resolved relative to the classpath root: with classes at /app/classes/,
			// ../config canonicalises to /app/config, giving /app/config/database.properties.
			configPath = new File(base.getFile(), "../config").getCanonicalPath();
			configPath = configPath + "/database.properties";
			FileInputStream in = new FileInputStream(configPath);
			Properties properties = new Properties();
			 properties.load(in);
			 url = properties.getProperty("dataSource.connection.url");
			 user = properties.getProperty("dataSource.connection.username");
			 pwd = properties.getProperty("dataSource.connection.password");
			 driver = properties.getProperty("dataSource.connection.driver");
			 String max = properties.getProperty("dataSource.connection.maxActive");
			 log.info("获取到数据库文件路径为:[{}]", configPath);
			 log.info("数据库地址为:[{}]", url);
			 log.info("数据库用户名为:[{}]", user);
			 log.info("数据库密码为:[{}]", "******");
			 log.info("数据库驱动为:[{}]", driver);
			 // A non-empty value replaces the default as is; a non-numeric one is only caught
			 // later, when Integer.parseInt in getDataSource throws NumberFormatException.
			 if(max!=null && !max.equalsIgnoreCase("")){
				 maxActive = max;
				 log.info("数据库最大链接数为:[{}]", maxActive);
			 }
		} catch (IOException e) {
			// On an IOException the connection settings stay null and maxActive keeps its default,
			// yet the pool is still built from them.
			log.error("", e);
		} 
	} 

	@Bean(name = "dataSource")
	@Scope("singleton")
	public DruidDataSource getDataSource() {
		DruidDataSource dataSource = new DruidDataSource();
		dataSource.setUrl(url);
		dataSource.setDriverClassName(driver);
		dataSource.setUsername(user);
		dataSource.setPassword(pwd);
		dataSource.setInitialSize(1);//用来初始化连接池，当数据源初始化的时候预先启动多少个连接。
		dataSource.setMaxActive(Integer.parseInt(maxActive));//用来初始化连接池，最大连接数。
		dataSource.setMinIdle(10);//最小空闲连接。
		dataSource.setPoolPreparedStatements(true);//打开PSCache，并且指定每个连接上PSCache的大小
		dataSource.setMaxOpenPreparedStatements(50);
		dataSource.setRemoveAbandoned(false);//不强制关闭长时间不使用的连接。
		try {
			//这里是druid的监控
			dataSource.setFilters("stat,slf4j");
		} catch (SQLException e) {
			// A failure here is only logged; the pool is returned without the filters.
			log.error("", e);
		}
		return dataSource;
	}

	/**
	 * 获得数据库连接 
	 * @return 数据库连接,获取失败时为null.
	 */

	public Connection getConnection() {
		Connection connection = null;
		boolean result = false;
		try {
			// Any exception while borrowing is swallowed, leaving connection null and skipping the
			// JdbcTemplate call.
			DruidPooledConnection connec = this.getDataSource().getConnection();
			connection = connec;
			result = true;
		} catch (Exception e) {
			result = false;
		}
		if (result) {
			//设置全局jdbcTemplate
			this.setGlobalJdbcTemplate();
		}
		return connection;
	}
	
	//设置全局jdbcTemplate
	@Bean(name = "jdbcTemplate")
	@Scope("singleton")
	public JdbcTemplate setGlobalJdbcTemplate() {
		DruidDataSource dataSource = this.getDataSource();
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		return jdbcTemplate;
	}
	 
}
