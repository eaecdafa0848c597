/*
 * Loads the table that links numeric apply IDs and `APPLY_` names to locale keys, and formats
 * bonus values through a `PcTooltipLocale`. Loading fails on any malformed or duplicate row, or on
 * fewer than 175 IDs.
 */
package com.fenlemex.client.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class PcAffectText{private final Map<Integer,String> byId=new HashMap<>();
private final Map<String,String> byName=new HashMap<>();
private PcAffectText(){}
static PcAffectText load(InputStream stream)throws IOException{
if(stream==null)throw new IOException("PC tooltip apply mapping missing");PcAffectText text=new PcAffectText();
try(BufferedReader reader=new BufferedReader(new InputStreamReader(stream,StandardCharsets.US_ASCII))){
for(String line;(line=reader.readLine())!=null;){String[] c=line.split("\t",-1);
if(c.length!=3||!c[0].matches("[0-9]+")||!c[1].matches("APPLY_[A-Z0-9_]+")||!c[2].matches("[A-Z0-9_]+"))throw new IOException("Invalid PC tooltip apply row");
int id;
try{id=Integer.parseInt(c[0]);
}catch(NumberFormatException e){throw new IOException("Invalid PC tooltip apply ID",e);}
// IDs must be positive, and both the ID and the name must be new; the first copy is kept in the
// map even though the load then fails.
if(id<=0||text.byId.putIfAbsent(id,c[2])!=null||text.byName.putIfAbsent(c[1],c[2])!=null)throw new IOException("Duplicate PC tooltip apply row");}}
if(text.byId.size()<175)throw new IOException("Incomplete PC tooltip applies");
return text;}
String formatId(int id,int value,PcTooltipLocale locale){
String k=byId.get(id);
// Returns null for an unmapped ID, which `append` in the affect tooltip then skips.
return k==null?null:locale.format(k,value);}
String formatName(String name,int value,PcTooltipLocale locale){
String k=byName.get(name);
return k==null?null:locale.format(k,value);}
int size(){return byId.size();}
Map<Integer,String> searchNames(PcTooltipLocale locale){
Map<Integer,String> out=new TreeMap<>();
for(Integer id:byId.keySet()){
// Each label is formatted with value 0, then the characters `%`, `0`, `+` and `:` are stripped,
// and the result is sorted by ID.
String text=formatId(id,0,locale);
if(text!=null)out.put(id,text.replaceAll("[%0+:]","").trim());
}return out;}
}
