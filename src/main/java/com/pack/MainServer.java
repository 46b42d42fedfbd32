/*
 * Loads the packing configuration once, when the extension is constructed, and registers the two
 * controllers under their route prefixes. The parsed XML elements are kept in static fields that
 * Utils and the service classes read directly, so they must be loaded before any request uses
 * them.
 */
package com.pack;

import com.pack.service.CommandService;
import com.pack.service.PackUtilService;
import com.taurus.core.routes.Extension;
import com.taurus.core.routes.Routes;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class MainServer extends Extension {
	public static Element packConfig;
	public static Element ossListConfig;
	public static String projectName;
	
	public MainServer() {
		// 读取配置文件
		String path = System.getProperty("WORKDIR");
		File file = new File(path + "/config/pack-config.xml");				
		// When the file is missing, the static fields stay null and every later read of them
		// fails.
		if(file.exists()){
			try (InputStream is = new FileInputStream(file)) {
				SAXBuilder builder = new SAXBuilder();				
				Document document = builder.build(is);
				packConfig = document.getRootElement();
				ossListConfig = packConfig.getChild("oss-list");
				projectName = packConfig.getChildTextTrim("project-name");			
			} catch (Exception e) {		
				e.printStackTrace();
				throw new RuntimeException(e);
			}		
		}
	}

	@Override
	public void configRoute(Routes me) {
		me.add("cmd", CommandService.class);
		me.add("pack", PackUtilService.class);
	}

	@Override
	public void onStart() {
		
	}

	@Override
	public void onStop() {
		
	}

}
