/*
 * Builds a guild snapshot from tab-separated record lines whose first field is a tag. Each tag
 * fills header values, grade names and authority, skills, wars, enemies, members or comments. Any
 * malformed line, unknown tag or RuntimeException from number parsing rejects the whole snapshot
 * with null. An accepted snapshot always has exactly one H record. Members end up sorted by grade.
 * The helpers identify the local player by matching the S record's name against member names, and
 * the leader by comparing that member's pid with the header's master pid.
 */
package com.fenlemex.client.mobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** Guild dashboard snapshot parsed from tab-delimited records. */
final class PcGuildState {
    static final class Member { int pid, grade, general, job, level, channel, map; long offer; boolean online; String name; }
    static final class Comment { int id; String name, text; }
    boolean game, inWarMap, mounted, canBuild, war, land;
    int epoch, revision, id, master, points, power, maxPower, invite, inviteRevision, level, count, maximum;
    long exp, gold, ownExp, ownGold;
    String name = "", self = "", inviteName = "";
    /**
     * auth and grades are indexed directly by grade 1..15, so index 0 is never filled by a G
     * record.
     */
    final int[] skills = new int[12], auth = new int[16];
    /**
     * E records use slots 1..6, stored at indexes 0..5.
     */
    final String[] grades = new String[16], enemies = {"","","","","",""};
    final List<String[]> wars = new ArrayList<>(); final List<Member> members = new ArrayList<>(); final List<Comment> comments = new ArrayList<>();
    /**
     * Parses as long and then casts, so out-of-int values wrap rather than throw: "4294967295"
     * becomes -1.
     */
    static int toInt(String value){ return (int)Long.parseLong(value); }
    /**
     * Matches by name and returns the first hit; null when self is not among the members.
     */
    Member me(){ for(Member m:members) if(m.name.equals(self)) return m; return null; }
    boolean leader(){ Member self=me(); return self!=null&&self.pid==master; }
    /**
     * The leader always gets 63. Others get the authority of their own grade, and non-members get
     * 0. In the fixture, Arden has pid 77, which equals master 77, so the result is 63.
     */
    int authority(){ Member self=me(); return leader()?63:self==null?0:auth[self.grade]; }
    String masterName(){ for(Member m:members)if(m.pid==master)return m.name; return ""; }
    static PcGuildState parse(String[] lines){
        // Caps the input at 1400 lines, and the per-line cap below is 512 characters.
        if(lines==null||lines.length<3||lines.length>1400) return null; try{
            // Grades without a G record read as empty strings, not null.
            PcGuildState s=new PcGuildState(); boolean header=false; Arrays.fill(s.grades,"");
            for(String line:lines){
                // The -1 limit keeps trailing empty fields, so the exact field-count checks below
                // also count empty values.
                if(line==null||line.length()>512) return null; String[] f=line.split("\t",-1);
                switch(f[0]){
                case "H":
                    // A second H line rejects the snapshot.
                    if(f.length!=14||header) return null; s.epoch=toInt(f[1]); s.revision=toInt(f[2]);
                    s.game=toInt(f[3])!=0; s.id=toInt(f[4]); s.master=toInt(f[5]); s.exp=Long.parseLong(f[6]);
                    s.gold=Long.parseLong(f[7]); s.count=toInt(f[8]); s.maximum=toInt(f[9]); s.level=toInt(f[10]);
                    s.land=toInt(f[11])!=0; s.ownGold=Long.parseLong(f[12]);
                    s.ownExp=Long.parseLong(f[13]); header=true; break;
                case "N":s.name=f.length>1?f[1]:"";break;case "S":s.self=f.length>1?f[1]:"";break;
                // B and J accept only the literal "0" or "1"; any other text, such as "2", rejects
                // the snapshot.
                case "W":if(f.length!=3) return null;s.war=toInt(f[1])!=0;s.mounted=toInt(f[2])!=0;break;case "B":if(f.length!=2||(!f[1].equals("0")&&!f[1].equals("1")))return null;s.canBuild=f[1].equals("1");break;case "J":if(f.length!=2||(!f[1].equals("0")&&!f[1].equals("1")))return null;s.inWarMap=f[1].equals("1");break;case "K":
                    // K carries points, power and maxPower, then 12 skill values in fields 4..15.
                    if(f.length!=16) return null; s.points=toInt(f[1]); s.power=toInt(f[2]); s.maxPower=toInt(f[3]);
                    for(int i=0;i<12;i++)s.skills[i]=toInt(f[i+4]); break;
                case "G":{if(f.length!=4)return null;int g=toInt(f[1]);if(g<1||g>15)return null;s.auth[g]=toInt(f[2]);s.grades[g]=f[3];break;}
                case "I":if(f.length!=4)return null;s.invite=toInt(f[1]);s.inviteRevision=toInt(f[2]);s.inviteName=f[3];break;
                case "E":{if(f.length!=3)return null;int slot=toInt(f[1]);if(slot<1||slot>6)return null;s.enemies[slot-1]=f[2];break;}
                // R is limited to six entries. Fields 1..7 must fit in unsigned 32 bits, field 3
                // must be at most 2, field 4 at most 9, and fields 9..10 must lie in -1..1024. The
                // raw field array is stored.
                case "R":{if(f.length!=11||s.wars.size()>=6)return null;for(int i=1;i<8;i++){long v=Long.parseLong(f[i]);if(v<0||v>0xffffffffL)return null;}
                    long side=Long.parseLong(f[3]),result=Long.parseLong(f[4]);if(side>2||result>9)return null;for(int i=9;i<11;i++){long v=Long.parseLong(f[i]);if(v<-1||v>1024)return null;}
                    s.wars.add(f);break;}
                case "M":{if(f.length!=11)return null;Member m=new Member();m.pid=toInt(f[1]);m.grade=toInt(f[2]);if(m.grade<1||m.grade>15)return null;
                    m.general=toInt(f[3]);m.job=toInt(f[4]);m.level=toInt(f[5]);m.offer=Long.parseLong(f[6]);m.online=toInt(f[7])!=0;m.channel=toInt(f[8]);m.map=toInt(f[9]);m.name=f[10];s.members.add(m);break;}
                // Fields after the name are re-joined with tabs, so "C\t10\tA\tx\ty" keeps the
                // text "x\ty" intact.
                case "C":if(f.length<4)return null;Comment c=new Comment();c.id=toInt(f[1]);c.name=f[2];c.text=String.join("\t",Arrays.copyOfRange(f,3,f.length));s.comments.add(c);break;
                default:return null;
                }
            }
            // List.sort is stable, so members of equal grade keep their input order. A snapshot
            // without an H record is rejected here.
            s.members.sort(Comparator.comparingInt(m->m.grade)); return header?s:null;
        }catch(RuntimeException cause){return null;}
    }
}
