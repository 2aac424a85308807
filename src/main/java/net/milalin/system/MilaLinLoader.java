/*
 * A URLClassLoader whose search path can be extended at run time from plain strings. addClassPath
 * takes one directory or URL, and addLibPath takes either a single file or every ".jar" file in a
 * directory. Both turn their text into a URL through GetStringURL and pass it to the logging
 * addURL override. The static AddUrlsToClassLoader does the same for any other URLClassLoader by
 * calling its protected addURL through reflection. Failures are printed as stack traces and
 * skipped rather than thrown.
 */
package net.milalin.system;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import net.milalin.util.FileSuffixFilter;

public class MilaLinLoader extends URLClassLoader {

    public MilaLinLoader(URL[] urls, ClassLoader parent) {
        super(urls,parent);
    }

    /**
     * Reflection is needed because addURL is protected in URLClassLoader. A null loader or array
     * returns with nothing added, and each URL is invoked on its own so that one failing entry
     * does not stop the rest.
     */
    public static void AddUrlsToClassLoader(URLClassLoader cl,URL[] urls){
        if (cl==null || urls==null) return;
        Class[] parameters = new Class[] { URL.class };
        Method method = null;

        try {
            method = URLClassLoader.class.getDeclaredMethod("addURL",parameters);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        if (method!=null){
            try {
                // If the access check refuses, the method returns before any URL is added.
                method.setAccessible(true);
            } catch (RuntimeException e) {
                e.printStackTrace();
                return;
            }
            for (int i = 0;i<urls.length;i++){
                try {
                    method.invoke(cl,urls[i]);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static URL GetStringURL(String path){
        URL url = null;
        if (path!=null){
            int loc;
            loc = path.indexOf("://");
            if (loc<=0){
                File file = new File(path);
                try {
                    url = file.toURL();       // change File to URL;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }else {
                try {
                    url = new URL(path);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }
        return url;
    }

    public void addClassPath(String classPath){
        if (classPath!=null){
            // URLClassLoader treats a URL that ends in "/" as a directory and any other URL as a
            // JAR file, so the slash is forced here for class directories.
            if (!classPath.endsWith("/")) classPath +="/";
            URL url = null;
            url = GetStringURL(classPath);
            // GetStringURL may return null; the addURL override ignores a null URL.
            this.addURL(url);
        }
    }

    public void addLibPath(String libPath){
        if (libPath!=null){
            File file = new File(libPath);
            if (file!=null){
                // listFiles reads only one level, so JARs in nested subdirectories are not added.
                if (file.isDirectory()){
                    String[] filterList = new String[1];
                    filterList[0]="jar"; // filter ".jar" library;
                    FileSuffixFilter filter = new FileSuffixFilter(filterList);
                    File[] sublist = file.listFiles(filter); // get sublist;
                    // listFiles returns null when the path cannot be read as a directory, and that
                    // case adds nothing.
                    if (sublist!=null && sublist.length>0){
                        for ( int j=0;j<sublist.length;j++){
                            URL url = GetStringURL(sublist[j].getAbsolutePath());
                            if (url!=null) this.addURL(url);
                        }
                    }
                }else if (file.isFile()){
                    URL url = GetStringURL(file.getAbsolutePath());
                    this.addURL(url);
                }
            }
        }
    }

    @Override
    protected void addURL(URL url) {
        if (url!=null){
            System.out.println("SYS: Add classes path=" + url.getPath());
            super.addURL(url);
        }
    }



}
