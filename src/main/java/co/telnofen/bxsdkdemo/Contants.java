/*
 * Holds two fixed strings: a start page address and an application identifier.
 */
package co.telnofen.bxsdkdemo;

public class Contants {
    public final static String url = "http://www.lottery-portal.example/Front/Index/index.html";
    public final static String ID = "YOUR_APP_ID";
}
