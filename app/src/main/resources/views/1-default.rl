<?xml version="1.0" encoding="UTF-8"?>
<!-- 视图布置方案规则：没有分支匹配时(ELSE)用 default.xml -->
<rule>
  <items>
    <rule>
      <name>ELSE</name>
      <value>default</value>
    </rule>
  </items>
</rule>
