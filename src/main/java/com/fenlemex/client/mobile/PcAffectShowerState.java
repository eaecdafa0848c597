/*
 * Holds the catalogue of player affects and works out which ones are showing and how their
 * tooltips read. `load` reads two tab-separated ASCII resources into maps that never change
 * afterwards. `update` matches the flag bit words and the packed affect rows against each
 * catalogue entry and swaps in a new `visible` list. `describe` then builds one entry's tooltip
 * from its newest row, the locale, bonus texts and skill names.
 */
package com.fenlemex.client.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Durations at or above this value count as having no end, so `Active.remaining` reports no
 * countdown for them.
 */
final class PcAffectShowerState{static final int INFINITE=0x1fffffff;
/**
 * Keyed by affect ID in file order, and that order becomes the order of `visible`.
 */
private final Map<Integer,Definition> definitions=new LinkedHashMap<>();
/**
 * Maps a row's point ID to an apply ID, which `describe` uses to look up bonus text.
 */
private final Map<Integer,Integer> pointApplies=new LinkedHashMap<>();
/**
 * Always replaced as a whole and never changed in place, so a list a caller already holds stays
 * the same.
 */
private List<Active> visible=Collections.emptyList();
static PcAffectShowerState load(InputStream catalogue,InputStream pointApply)throws IOException{PcAffectShowerState state=new PcAffectShowerState();
try(BufferedReader reader=reader(catalogue)){for(String line;(line=reader.readLine())!=null;){String[] columns=line.split("\t",-1);
// The columns are ID, kind, locale key, icon path, skill ID, a clock bit and a bonus marker; the
// ID and skill columns are only checked when parsed, where a `NumberFormatException` becomes an
// `IOException`.
if(columns.length!=7||!columns[1].matches("flag|packet|mall|shop")||!columns[2].matches("[A-Z0-9_]+")||!columns[3].matches("pc/ui/affects/[a-f0-9]{24}\\.png")||!columns[5].matches("[01]")||!columns[6].matches("-|bonus"))throw new IOException("Invalid PC affect catalogue row");
try{Definition definition=new Definition(columns);
// IDs must lie in 0..4096 and must not repeat, and flag IDs must also be below 96 because `update`
// reads flags from three 32-bit words.
if(definition.id<0||definition.id>0x1000||definition.kind.equals("flag")&&definition.id>=96||state.definitions.putIfAbsent(definition.id,definition)!=null)throw new IOException("Invalid PC affect ID");}
catch(NumberFormatException e){throw new IOException("Invalid PC affect number",e);}}}
try(BufferedReader reader=reader(pointApply)){for(String line;(line=reader.readLine())!=null;){String[] columns=line.split("\t",-1);
if(columns.length!=2)throw new IOException("Invalid point/apply row");
try{int pointId=Integer.parseInt(columns[0]);
int applyId=Integer.parseInt(columns[1]);
// Point and apply IDs must each lie in 0..999, and a point may appear only once.
if(pointId<0||pointId>=1000||applyId<0||applyId>=1000||state.pointApplies.putIfAbsent(pointId,applyId)!=null)throw new IOException("Invalid point/apply ID");}
catch(NumberFormatException e){throw new IOException("Invalid point/apply number",e);}}}
// Any shortfall in either table fails the whole load, and no partly built state is returned.
if(state.definitions.size()<60||state.pointApplies.size()<175)throw new IOException("Incomplete PC affect catalogue");
return state;
}
private static BufferedReader reader(InputStream stream)throws IOException{
if(stream==null)throw new IOException("PC affect resource missing");
return new BufferedReader(new InputStreamReader(stream,StandardCharsets.US_ASCII));}
List<Active> visible(){return visible;}
int catalogueSize(){return definitions.size();}
void update(int[] flagWords,int[] rowData,boolean enabled){if(!enabled){visible=Collections.emptyList();
return;
}List<Row> rows=new ArrayList<>();
// The row buffer only counts if slot 0 is 1 and its length is exactly 3 plus ten ints per row;
// with a count of 2 the length must be 23, and any other length drops every row.
if(rowData!=null&&rowData.length>=3&&rowData[0]==1){int count=rowData[2];
if(count>=0&&count<=1024&&rowData.length==3+count*10)for(int i=3;i<rowData.length;i+=10){Row row=new Row(rowData,i);
if(row.point>=0&&row.point<1000)rows.add(row);}}
List<Active> next=new ArrayList<>();
for(Definition definition:definitions.values()){Active active=new Active(definition);
// A flag ID picks word `id/32+130` and bit `id%32`, so ID 40 reads bit 8 of word 131; a flag with
// its bit set shows even when no row matches it.
if(definition.kind.equals("flag")){if(flagWords==null||flagWords.length<133||(flagWords[definition.id/32+130]&1<<definition.id%32)==0)continue;
// Rows with type 500 or more never attach to a flag; with a skill, a row must carry that skill as
// its type and a flag of `id` or `id+1`, and without one only `id+1` matches.
for(Row row:rows)if(row.type<500&&((definition.skill!=0&&row.type==definition.skill&&(row.flag==definition.id+1||row.flag==definition.id))||(definition.skill==0&&row.flag==definition.id+1)))active.add(row);
}else{for(Row row:rows){boolean match=definition.kind.equals("mall")?row.type==510&&definition.id==row.point+1000:definition.kind.equals("shop")?row.type==550&&row.point==0:row.type==definition.id&&(definition.id!=550||row.point!=0);
if(match)active.add(row);}
if(active.rows.isEmpty())continue;
}next.add(active);
}visible=Collections.unmodifiableList(next);
}
String describe(Active active,PcTooltipLocale locale,PcAffectText text,SkillNames names){Definition definition=active.definition;
Row latest=active.latest;
String key=definition.key;
if(definition.id==580&&latest!=null){
// The safebox buff text depends on the newest row's point, and any point not listed falls back to
// variant 01.
int index=latest.point==116?1:latest.point==115?2:latest.point==119?3:latest.point==53?4:1;
key="TOOLTIP_AFFECT_SAFEBOX_BUFF_0"+index;
}
String body;
if(definition.kind.equals("flag"))body=definition.skill>0?names.name(definition.skill):locale.get(key);
else if(definition.id!=534&&definition.id!=535)body=numeric(locale,key,latest==null?0.0:latest.value);
else{body=locale.get(definition.id==534?"TOOLTIP_AUTO_POTION_HP":"TOOLTIP_AUTO_POTION_SP");
// The percent left is `(total-used)*100/total`, so total 200 with 50 used shows 75.0; a total of
// zero adds no percent line.
if(latest!=null&&latest.total>0)body=append(body,numeric(locale,key,(latest.total-latest.used)*100.0/latest.total));}
if(body==null||body.isEmpty())body=key;
if(definition.bonuses&&text!=null){if(definition.id==664)body=append(body,locale.get("TOOLTIP_AFFECT_SNOWFLAKE_STICK_EVENT_SNOWFLAKE_BUFF_2"));LinkedHashMap<Integer,Integer> unique=new LinkedHashMap<>();
for(Row row:active.rows){Integer apply=pointApplies.get(row.point);
// When several rows map to the same apply, the last row's value wins but the apply keeps its first
// place in the order.
if(apply!=null&&apply>0&&row.value!=0)unique.put(apply,row.value);}
for(Map.Entry<Integer,Integer> bonus:unique.entrySet())body=append(body,text.formatId(bonus.getKey(),bonus.getValue(),locale));}
if(definition.id>=920&&definition.id<=928)body=append(body,locale.get("ITEMSHOP_SCOPE_CHARACTER"));
int remaining=active.remaining();
body=remaining<0?body:append(body,label(locale,"LEFT_TIME","Kalan S\u00fcre")+" : "+time(remaining,locale));
// Turns escaped `\n` sequences into real line breaks and strips `|c` colour codes with eight hex
// digits and the `|r` reset marks.
return body.replace("\\n","\n").replaceAll("\\|c[0-9a-fA-F]{8}|\\|r","");
}
/**
 * Joins two texts with a newline, and a null or empty side is dropped.
 */
private static String append(String first,String second){return second==null||second.isEmpty()?first:first==null||first.isEmpty()?second:first+"\n"+second;}
private static String label(PcTooltipLocale locale,String key,String fallback){String value=locale.get(key);
return value==null?fallback:value;}
private static String numeric(PcTooltipLocale locale,String key,double value){String pattern=locale.get(key);
if(pattern==null)return null;
// A literal key, or a pattern with no format specifier once `%%` is removed, is returned as it
// stands.
if(locale.literal(key)||!Pattern.compile("%(?:\\d+\\$)?[+\\- 0#]*\\d*(?:\\.\\d+)?[diufFeEgGs]").matcher(pattern.replace("%%","")).find())return pattern;
// Only a floating-point specifier gets the double; any other pattern gets the value cut to an int,
// so `%d` with 7.9 shows 7.
return !Pattern.compile("%(?:\\d+\\$)?[+\\- 0#]*\\d*(?:\\.\\d+)?[feEgG]").matcher(pattern.replace("%%","")).find()?locale.format(key,(int)value):locale.format(key,value);}
/**
 * Seconds are dropped and zero parts are left out, so 90061 gives one day, one hour and one
 * minute, and anything under 60 reads as zero minutes.
 */
static String time(int total,PcTooltipLocale locale){if(total<60)return "0"+label(locale,"MINUTE","dk.");
int days=total/86400;
int hours=total%86400/3600;
int minutes=total%3600/60;
String value="";
if(days>0)value+=days+label(locale,"DAY","g")+" ";
if(hours>0)value+=hours+label(locale,"HOUR","sa.")+" ";
if(minutes>0)value+=minutes+label(locale,"MINUTE","dk.");return value.trim();}
interface SkillNames{String name(int id);}static final class Definition{final int id;
final String kind;
final String key;
final String icon;
final int skill;
final boolean clock;
final boolean bonuses;
Definition(String[] v){id=Integer.parseInt(v[0]);
kind=v[1];
key=v[2];
icon=v[3];
skill=Integer.parseInt(v[4]);
clock=v[5].equals("1");
bonuses=v[6].equals("bonus");}}
static final class Row{final int type;
final int point;
final int value;
final int flag;
final int duration;
final int remaining;
final int revision;
final int used;
final int total;
/**
 * Offset 7 of each ten-int row is never read.
 */
Row(int[] d,int base){type=d[base];
point=d[base+1];
value=d[base+2];
flag=d[base+3];
duration=d[base+4];
remaining=d[base+5];
revision=d[base+6];
used=d[base+8];
total=d[base+9];}}static final class Active{final Definition definition;
final List<Row> rows=new ArrayList<>();
Row latest;
Active(Definition definition){this.definition=definition;}
void add(Row row){rows.add(row);
// Revisions are compared as unsigned values, and on a tie the row added first stays the newest.
if(latest==null||Integer.compareUnsigned(row.revision,latest.revision)>0)latest=row;}
/**
 * Returns -1 when there is no timer to show: no row, the clock bit is off, or the duration is not
 * positive or counts as endless; otherwise the value is never below 0.
 */
int remaining(){return latest==null||!definition.clock||latest.duration<=0||latest.duration>=INFINITE?-1:Math.max(0,latest.remaining);}}}
