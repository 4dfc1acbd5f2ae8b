[playlist]
NumberOfEntries=2
File1=http://localhost:18089/audio/lecture2.wav
Title1=Second lecture
Length1=-1
File2=http://localhost:18089/audio/lecture3.wav
Title2=Third lecture
Length2=-1
Version=2
