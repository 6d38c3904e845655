#!/usr/bin/env python3
"""Recomputes the pom's <exclude> list (main sources) and <testExcludes> (tests): with --fresh it starts from
empty lists, compiles (`mvn -B -q -o compile`, then `test-compile`), adds every file that fails to the list and
repeats until the build is green. Every file that compiles with the rest is thus in the build. The first error of
each file left out is written to target/exclude-reasons.json."""
import json, os, re, subprocess, sys
REASONS={}
ROOT=os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
POM=ROOT+'/pom.xml'
def get(tag):
    return re.findall(r'<%s name="([^"]+)"/>'%tag if tag=='exclude' else r'<testExclude>([^<]+)</testExclude>', open(POM).read())
def set_ex(ex):
    p=open(POM).read()
    body=''.join(f'                    <exclude name="{e}"/>\n' for e in sorted(set(ex)))
    p=re.sub(r'(<!-- EXCLUDES -->\n)(.*?)(\s*</fileset>)', lambda m: m.group(1)+body.rstrip('\n')+m.group(3), p, flags=re.S)
    open(POM,'w').write(p)
def set_tex(ex):
    p=open(POM).read()
    body=''.join(f'            <testExclude>{e}</testExclude>\n' for e in sorted(set(ex)))
    p=re.sub(r'(<testExcludes>\n)(.*?)(\s*</testExcludes>)', lambda m: m.group(1)+body.rstrip('\n')+m.group(3), p, flags=re.S)
    open(POM,'w').write(p)
if '--fresh' in sys.argv: set_ex([]); set_tex([])
for goal,pat,getter,setter,tag in [('compile',re.escape(ROOT)+r'/target/src/(\S+?\.(?:kt|java))',lambda:get('exclude'),set_ex,'main'),
                                   ('test-compile',re.escape(ROOT)+r'/(?:src/test/java|stubs/server)/(\S+?\.(?:kt|java))',lambda:get('testExclude'),set_tex,'test')]:
    for i in range(80):
        r=subprocess.run(['mvn','-B','-q','-o',goal],cwd=ROOT,capture_output=True,text=True)
        out=r.stdout+r.stderr
        if r.returncode==0: print(tag,'OK after',i,flush=True); break
        bad=set(re.findall(r'\[ERROR\] '+pat+r'[:\s\[]', out))|set(re.findall(r'e: file://'+pat+':', out))
        if not bad: print(out[-4000:]); sys.exit(1)
        ex=set(getter()); print(tag,'iter',i,'new bad',len(bad-ex),'total',len(ex|bad), flush=True)
        if not (bad-ex): print(out[-3000:]); sys.exit(1)
        for f in bad-ex:
            m=re.search(re.escape(f)+r'(?::\[\d+,\d+\] |: \(\d+, \d+\) |:\d+:\d+ )([^\n]*)(?:\n\s*(symbol:[^\n]*))?', out)
            REASONS[f]=(m.group(1)+(' ('+m.group(2).strip()+')' if m.group(2) else '')) if m else ''
        json.dump(REASONS, open(ROOT+'/target/exclude-reasons.json','w'), indent=0)
        setter(ex|bad)
